/*
 * Parses one product's JSON into fields. Each key is read with optString, so a missing key yields
 * an empty string instead of an exception. The raw JSON is kept for toString.
 */
package de.zallarex.video.tv.cast.browser.dlna.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails 
{
	String itemType;
    String sku;  //productId
    String type;
    String price;
    String title;
    String description;
    String json;
	
    public SkuDetails(String jsonSkuDetails) throws JSONException 
    {
        // Items created without an explicit type are tagged "inapp".
        this("inapp", jsonSkuDetails);
    }	
    
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException 
    {
        this.itemType = itemType;
        json = jsonSkuDetails;
        // Malformed JSON throws JSONException here, so the constructor never returns a partly
        // filled object.
        JSONObject o = new JSONObject(json);
        
        sku = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }
    
    public String getSku( )
    {
    	return sku;
    }
    
    public String getType( )
    {
    	return type;
    }
    
    public String getPrice( )
    {
    	return price;
    }
    
    public String getTitle( )
    {
    	return title;
    }

    public String getDescription( )
    {
    	return description;
    }
    
    @Override
    public String toString( )
    {
    	return "SkuDetails:" + json;
    }
	
}
