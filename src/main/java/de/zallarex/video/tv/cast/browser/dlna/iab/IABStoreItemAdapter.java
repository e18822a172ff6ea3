/*
 * Builds the rows of an in-app store list. getView fills a per-position view cache on demand, and
 * getViewReal makes each row. A row combines the SKU at that index, its image name, the SkuDetails
 * and Purchase looked up in the Inventory, and the premium flag. Each position's view is built
 * once and then returned from the cache.
 */
package de.zallarex.video.tv.cast.browser.dlna.iab;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class IABStoreItemAdapter extends BaseAdapter
{

	protected Context m_context;
	protected ArrayList<String> m_skuList;
	protected ArrayList<String> m_skuImageList;
	protected boolean m_isPremium;
	protected Inventory m_iabItems;
	
	/**
	 * Cached row views indexed by position. The list only grows forward in getView and is never
	 * cleared, so a row keeps the purchase state it had when built.
	 */
	protected List<View> m_listViews;

	
	public IABStoreItemAdapter( Context context 
							  , Inventory iabItems
							  , ArrayList<String> skuList
							  , ArrayList<String> skuImageList 
							  , boolean isPremium
							  )
	{
		m_context = context;
		m_iabItems = iabItems;
		m_skuList = skuList;
		m_skuImageList = skuImageList;
		m_isPremium = isPremium;
		
		initViews( );
	}

	protected void initViews( )
	{
		m_listViews = new ArrayList<View>( );
	}

	@Override
	public int getCount( )
	{
		// The count comes from the inventory's skuMap, but rows are made from m_skuList, so any
		// position past that list gets a null row.
		return m_iabItems.skuMap.size();
	}

	@Override
	public Object getItem( int arg0 )
	{
		return null;
	}

	@Override
	public long getItemId( int arg0 )
	{
		return arg0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) 
	{
		// First fill cache until we have the requested index
	    for ( int i = m_listViews.size(); i < arg0+1; i++ )
	    {
	    	m_listViews.add( i, getViewReal( i ) );
	    }
		
		// then return the real view
	    if ( arg0 >= 0 && arg0 < m_listViews.size( ) )
	    	return m_listViews.get( arg0 );
	    else
	    	return null;
	}
		
	public View getViewReal( int arg0 )
	{
		IABStoreItemView rowView = null;

		if ( arg0 < m_skuList.size( ) )
		{
			boolean isItemPurchased = false;
			String sSku = m_skuList.get( arg0 );
			Purchase p = m_iabItems.getPurchase( sSku );

			if ( p != null )
				isItemPurchased = true;
			
			SkuDetails skuDetail = m_iabItems.getSkuDetails( m_skuList.get( arg0 ) );
			// Image names are read by the same index, so m_skuImageList must be at least as long
			// as m_skuList.
			String sCurrentSkuImage = m_skuImageList.get( arg0 );
			rowView = new IABStoreItemView( m_context, skuDetail, sCurrentSkuImage, isItemPurchased, m_isPremium );
		}
		
        return rowView;		
	}

}
