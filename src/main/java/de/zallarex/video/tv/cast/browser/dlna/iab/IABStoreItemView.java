/*
 * Renders one store row for a product. The constructor inflates the row layout into this
 * LinearLayout, binds the image and three text views, then runs addControls and setControlsData to
 * fill them. The image is found by drawable name and the title comes from the SkuDetails; the
 * description also comes from there, except that known SKU ids get local strings. The third line
 * shows either the price or a purchased marker. Two nested click listeners serve as hooks for
 * subclasses, and the confirmation one asks a yes/no question before calling onConfirm or
 * onCancel.
 */
package de.zallarex.video.tv.cast.browser.dlna.iab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zallarex.video.tv.cast.browser.dlna.R;

public class IABStoreItemView extends LinearLayout
{
	protected Context 			m_context;
	protected SkuDetails 		m_skuDetails;
	protected String			m_skuImage;
	protected boolean			m_isItemPurchased;
	protected boolean			m_isPremium;
	
	protected LinearLayout		m_viewInfoContainer;
	protected TextView			m_viewTitle;
	protected TextView 			m_viewText1;
	protected TextView 			m_viewText2;
	protected ImageView 		m_viewImageSKU;
	protected FrameLayout 		isPremium;

	public IABStoreItemView( Context context
	                       , SkuDetails skuDetails
	                       , String skuImage
	                       , boolean isItemmPurchased
	                       , boolean isPremium
	                       )
	{
		super( context );
		
		// Inflation must come before the findViewById calls below, because the child views exist
		// only once the layout is attached to this view.
		LayoutInflater.from(context).inflate(R.layout.view_iab_item, this );
		
		m_context = context;
		m_skuDetails = skuDetails;
		m_skuImage = skuImage;
		m_isItemPurchased = isItemmPurchased;
		m_isPremium = isPremium;
		

		m_viewImageSKU = (ImageView)findViewById(R.id.sku_img);
		m_viewInfoContainer = (LinearLayout)findViewById(R.id.thumb_info_cont);
		m_viewTitle = (TextView)findViewById(R.id.thumb_title);
		m_viewText1 = (TextView)findViewById(R.id.thumb_text1);
		m_viewText2 = (TextView)findViewById(R.id.thumb_text2);

		// addControls is an empty hook for subclasses, and it runs before the views are filled
		// with data.
		addControls( );
		setControlsData( );
		
	}
	
	protected void addControls( )
	{

	}
	
	protected void setControlsData( )
	{
		String sImage = m_skuImage;
		// getIdentifier looks up the drawable by name in this app's package and returns 0 when no
		// such drawable exists.
		int resID = getResources().getIdentifier( sImage, "drawable", getContext().getPackageName() );
	    m_viewImageSKU.setImageResource( resID );

	    m_viewTitle.setText( getTextTitle( ) );
	    m_viewText1.setText( getText1( ) );
		m_viewText2.setText( getText2( ) );
	}

	protected String getTextTitle( )
	{
		if ( m_skuDetails == null )
			return null;
		
		// The lazy pattern stops at the first closing parenthesis and removes each parenthesised
		// group plus one following space, so "(Pro) Ad Blocker" becomes "Ad Blocker".
		String sTitle = m_skuDetails.title.replaceAll("\\(.*?\\) ?", "");
		return sTitle;
	}
	
	protected String getText1( )
	{
		if ( m_skuDetails == null )
			return null;
		
		// The store description is the fallback. The chain below replaces it with a local string
		// for each of ten known SKU ids, and any other SKU keeps the store text.
		String sText = m_skuDetails.description;
		
		if ( m_skuDetails.getSku().equals( "de.zallarex.video.tv.cast.browser.dlna.aapremium" ) )
			sText = getResources().getString( R.string.iab_shop_purchase_premium_info );
		else if ( m_skuDetails.getSku().equals( "de.zallarex.video.tv.cast.browser.dlna.playbar" ) )
			sText = getResources().getString( R.string.iab_shop_purchase_playbar_info );
		else if ( m_skuDetails.getSku().equals( "de.zallarex.video.tv.cast.browser.dlna.adblocker" ) )
			sText = getResources().getString( R.string.iab_shop_purchase_adblocker_info );
		else if ( m_skuDetails.getSku().equals( "de.zallarex.video.tv.cast.browser.dlna.fakeuseragent" ) )
			sText = getResources().getString( R.string.iab_shop_purchase_useragent_info );
		else if ( m_skuDetails.getSku().equals( "de.zallarex.video.tv.cast.browser.dlna.home" ) )
			sText = getResources().getString( R.string.iab_shop_purchase_homepage_info );
		else if ( m_skuDetails.getSku().equals( "de.zallarex.video.tv.cast.browser.dlna.bookmarks" ) )
			sText = getResources().getString( R.string.iab_shop_purchase_bookmarks_info );
		else if ( m_skuDetails.getSku().equals( "de.zallarex.video.tv.cast.browser.dlna.removeads1" ) )
			sText = getResources().getString( R.string.iab_shop_purchase_removeads_bronze_info );
		else if ( m_skuDetails.getSku().equals( "de.zallarex.video.tv.cast.browser.dlna.removeads2" ) )
			sText = getResources().getString( R.string.iab_shop_purchase_removeads_silver_info );
		else if ( m_skuDetails.getSku().equals( "de.zallarex.video.tv.cast.browser.dlna.removeads3" ) )
			sText = getResources().getString( R.string.iab_shop_purchase_removeads_gold_info );
		else if ( m_skuDetails.getSku().equals( "de.zallarex.video.tv.cast.browser.dlna.removeads4" ) )
			sText = getResources().getString( R.string.iab_shop_purchase_removeads_platin_info );

		return sText;
	}
	
	protected String getText2( )
	{
		if ( m_skuDetails == null )
			return null;
		
		String sText = "";
		
		// When the user is premium, every row shows as bought, whatever that item's own purchase
		// state is. Otherwise the row shows the price string from the store.
		if ( m_isPremium == true || m_isItemPurchased == true )
			sText = "Purchased";
		else
	       sText = m_skuDetails.price;
	
		return sText;
	}
	
	protected String getImageUrl( )
	{
		String sUrl = "";
		return sUrl;
	}	

	protected String getThumbFieldName( )
	{
		return "Thumb";
	}
			
	/**
	 * Holds a context and a data string for subclasses to use; its own onClick does nothing. As a
	 * non-static inner class, it needs an enclosing IABStoreItemView instance.
	 */
	protected class CustomOnClickListener implements OnClickListener
	{
		protected Context m_context;
		protected String m_sData;
		
		public CustomOnClickListener( Context context, String sData )
		{
			m_context = context;
			m_sData = sData;
		}

		@Override
		public void onClick(View arg0)
		{
		}
	};
	
	/**
	 * On click, shows a yes/no dialog built from string resources. A subclass overrides onConfirm
	 * and onCancel to act on the answer, since both are empty here.
	 */
	protected class ConfirmationOnClickListener implements OnClickListener
	{
		protected Context m_context;
		protected String m_sData;
		
		public ConfirmationOnClickListener( Context context, String sData )
		{
			m_context = context;
			m_sData = sData;
		}

		@Override
		public void onClick(View arg0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( m_context );
			
			builder.setTitle( R.string.iab_shop_dialog_confirm_title );
			builder.setMessage( R.string.iab_shop_dialog_confirm_msg );
			
			builder.setPositiveButton( R.string.iab_shop_button_yes
									   ,  new DialogInterface.OnClickListener()
							           {
						                  public void onClick(DialogInterface dialog, int id)
						                  {
						                     onConfirm();
						                  }
							 } );
			
			builder.setNegativeButton( R.string.iab_shop_button_no 
									 , new DialogInterface.OnClickListener()
							           {
						                  public void onClick(DialogInterface dialog, int id)
						                  {
						                	  // The No button cancels the dialog before calling
						                	  // onCancel. The Yes button only calls onConfirm and
						                	  // relies on the dialog closing itself when a button
						                	  // is pressed.
						                	  dialog.cancel();
						                      onCancel();
						                  }
							 } );
			builder.show();
		}	
		
		public void onConfirm( )
		{
			
		}
		
		public void onCancel( )
		{
			
		}
	};		
	
}
