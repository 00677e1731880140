/*
 * Bridges the game's purchase table to the Google Play billing service, which it binds in the
 * constructor and calls through a single worker thread fed by a queue of tasks. Public requests
 * for buying, consuming, fetching prices and restoring add tasks to that queue, so billing calls
 * never run on the caller's thread. Results flow back into GSPurchaseTable, either directly or
 * through runnables handed to the renderer thread. A purchase started by buyItem finishes later in
 * onActivityResult, which verifies the signed purchase data and records its token in mPurchases so
 * consumeItem can use it. Clearing mConnection, from onDestroy or a service disconnect, is what
 * ends the worker loop.
 */
package com.welbelia.player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;
import com.welbelia.common.IGSIAPProvider;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class GoogleInAppPurchase implements IGSIAPProvider
{
    /* Implementation notes
     * -------------------
     * This class supports in-app purchases using the Android Billing Version 3 API.
     * 
     * Requests are initiated from a background thread so the main/render thread
     * is never blocked while waiting on the billing service.
     * 
     * Purchase validation is done on the device using an RSA public key.
     */
    
	private static final int GOOGLE_IAP_REQUEST_CODE = 1234;
	
	public static final int
		API_VERSION = 3,
		RESULT_OK = 0,
		RESULT_USER_CANCELED = 1,
		RESULT_BILLING_UNAVAILABLE = 3,
		RESULT_ITEM_UNAVAILABLE = 4,
		RESULT_DEVELOPER_ERROR = 5,
		RESULT_ERROR = 6,
		RESULT_ITEM_ALREADY_OWNED = 7,
		RESULT_ITEM_NOT_OWNED = 8;
	
	public static final String TYPE = "inapp";
	
	/**
	 * Reserved test product ids that are accepted as purchased without checking a signature.
	 */
	private static Set<String> mTestItems = new TreeSet<String>(Arrays.asList(new String[] {
			"android.test.purchased",
			"android.test.canceled",
			"android.test.refunded",
			"android.test.item_unavailable"
	}));
	
	/**
	 * Tasks run one at a time, in the order offered, by the worker thread started in the
	 * constructor.
	 */
	private Queue<Runnable> mIapQueue = new ConcurrentLinkedQueue<Runnable>();
	/**
	 * Maps product id to purchase token. It is written from the activity result, the renderer
	 * runnable in restorePurchases and the worker thread, hence the concurrent map; entries last
	 * only for this object's life.
	 */
	private Map<String, String> mPurchases = new ConcurrentHashMap<String, String>();
	private String mGoogleLicenseKey;
	private Context mContext;
    private IInAppBillingService mService;
    private ServiceConnection mConnection;
    private Thread mIapThread;
    
	public GoogleInAppPurchase()
	{
		// Base64 X.509 RSA public key that verifyPurchase checks purchase signatures against.
		mGoogleLicenseKey = GSPlayerActivity.Instance.getResources().getString( R.string.IAPKey );
		mContext = GSPlayerActivity.Instance.getApplicationContext();
		
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Until this runs, mService is null and getIsInitialized returns false; queued
                // tasks that reach the service before then throw and are caught and logged.
                mService = IInAppBillingService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                // Nulling the connection also makes the worker loop exit on its next check.
                mConnection = null;
            }
        };
		
		// Bind to the Billing service.
        GSPlayerActivity.Instance.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mConnection, Context.BIND_AUTO_CREATE);
        
        // Run a separate thread to process commands from the queue.
        mIapThread = new Thread( new Runnable() {
			@Override
			public void run() {
				// Runs until mConnection is cleared, draining every queued task and then sleeping
				// 100 ms, so a new request waits at most about that long before it starts.
				while ( mConnection != null )
				{
					while ( !mIapQueue.isEmpty() )
					{
						// A task that throws outside its own try block would end this thread; each
						// queued task catches its own exceptions.
						mIapQueue.poll().run();
					}
	                try 
					{
						Thread.sleep( 100 );
					} 
					catch (Exception e) 
					{			
					}				
				}
				
				mIapThread = null;
			}
		});
        mIapThread.start();
	}
	
	/**
	 * Reads the response code from a purchase result intent, where it may arrive as an Integer or
	 * a Long. A Long of 7, for example, becomes 7. A value of any other type gives -1, which
	 * matches no RESULT_ constant.
	 */
	private int getResponseCodeFromIntent( Intent intent )
	{
		int response = -1;
		Object responseCode = intent.getExtras().get( "RESPONSE_CODE" );
		
		if ( responseCode != null )
		{
			if ( responseCode instanceof Integer )
			{
				response = (int)responseCode;
			}
			else if ( responseCode instanceof Long )
			{
				response = (int)((long)responseCode);
			}
			else
			{
	            Log.w( "GSIAP", "Intent with unknown response code type " + responseCode.getClass().getName() );
			}
		}
		else
		{
			// A missing code is treated as success, so the purchase then depends only on the
			// signature check in onBuyItemResponse.
			Log.w( "GSIAP", "Intent with no response code, assuming OK (known issue)" );
			response = RESULT_OK;
		}
		
		return response;
	}
	
	/**
	 * Fetches titles and prices for one batch of ids on the worker thread, then hands the JSON
	 * parsing and table writes to the renderer thread. Only an exception makes it return false; a
	 * non-OK response code returns true with no table update.
	 */
	private boolean handleSkuDetails( ArrayList<String> itemList )
	{
		boolean success = true;
		
		try
		{
	        String packageName = mContext.getPackageName();
	        
			Bundle querySkus = new Bundle();
	        querySkus.putStringArrayList( "ITEM_ID_LIST", itemList );
	        
	        // Blocking remote call, which is why this only runs from queued tasks.
	        final Bundle response = mService.getSkuDetails( API_VERSION, packageName, TYPE, querySkus );
	        
	        int result = response.getInt( "RESPONSE_CODE" );
	        
			if ( result == RESULT_OK )
			{
				GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent( new Runnable()
				{
					@Override
					public void run() 
					{
				        // Runs later on the renderer thread, so the final response Bundle is
				        // captured instead of being copied into fields.
				        ArrayList<String> detailsList = response.getStringArrayList("DETAILS_LIST");
				         
				        for ( String thisResponse : detailsList ) 
				        {
				        	try
				        	{
					            JSONObject object = new JSONObject( thisResponse );
					            String itemId = object.getString("productId");
					            int row = GSPurchaseTable.GetRowForItemId( itemId );
					            
					            // Ids the purchase table doesn't know give a negative row and are
					            // skipped.
					            if ( row >= 0 )
					            {
							        String title = object.getString("title");
							        String price = object.getString("price");
							        // A malformed entry is logged inside the loop, so the entries
							        // after it are still applied.
							        GSPurchaseTable.SetItemName( row, title );
							        GSPurchaseTable.SetItemPrice( row, price );
					            }
					        }
				        	catch ( Exception e )
				        	{
			    	            Log.e( "GSIAP", e.toString() );
				        	}
				        }
				     }
				});
			}
		}
        catch (Exception e) 
        {
            Log.e( "GSIAP", e.toString() );
            success = false;
        }
		
		return success;
	}
	
    /**
     * Finishes a purchase started by buyItem. The item ends as purchased only if the code is OK or
     * already owned and the data is either a test item or has a valid signature; every other
     * outcome sets it back to unpurchased, replacing the pending state.
     */
    private void onBuyItemResponse( int resultCode, Intent data )
    {
    	if ( data != null )
    	{
	        int result = getResponseCodeFromIntent( data );
	        String purchaseData = data.getStringExtra( "INAPP_PURCHASE_DATA" );
	        String dataSignature = data.getStringExtra( "INAPP_DATA_SIGNATURE" );
	        String state = "unpurchased";
	        
	        try 
	        {
		        // Null or malformed purchase data throws here and is only logged, leaving the
		        // row's state unchanged.
		        JSONObject json = new JSONObject( purchaseData );
		        String productId = json.getString("productId");
		        int row = GSPurchaseTable.GetRowForItemId( productId );
		        
		        if ( row >= 0 )
		        {
		        	if ( result == RESULT_OK || result == RESULT_ITEM_ALREADY_OWNED )
		        	{
		        		// Filter out test items and verify the purchase signature.
		        		if ( mTestItems.contains( productId ) || verifyPurchase( mGoogleLicenseKey, purchaseData, dataSignature ) )
		        		{
		        			// Remember the purchase token so we can consume it later.
		            		String purchaseToken = json.getString( "purchaseToken" );
		            		mPurchases.put( productId, purchaseToken );
		            		state = "purchased";
		        		}
		        		else
		        		{		
		        			Log.w( "GSIAP", "Invalid signature received for product id " + productId );
		        		}
		        	}
		        				        	
		        	// Also runs for refused or unverified results, so a pending row is never left
		        	// stuck.
		        	GSPurchaseTable.SetItemState( row, state );
		        	GSPurchaseTable.UpdatePurchaseTable();
		        }
	        } 
	        catch (Exception e) 
	        {
	        	Log.e( "GSIAP", e.toString() );
	        }
    	}
    }
	
	/**
	 * Returns true only when the signature, Base64 decoded, verifies as SHA1withRSA over the bytes
	 * of signedData under the given key. A key that fails to decode or parse, or any error during
	 * verification, gives false.
	 */
	private boolean verifyPurchase( String publicKey, String signedData, String signature ) 
	{
		boolean testOnly = false;
	    PublicKey key = null;
	    
	    try 
	    {
	        byte[] encode = android.util.Base64.decode( publicKey, android.util.Base64.DEFAULT );
	        KeyFactory keyFactory = KeyFactory.getInstance( "RSA" );
	        key = keyFactory.generatePublic( new X509EncodedKeySpec( encode ) );
	    } 
	    catch (Exception e) 
	    {
	        Log.e( "GSIAP", e.toString() );
	        return testOnly;
	    }
	    
	    try 
	    {
	        Signature sig = Signature.getInstance( "SHA1withRSA" );
	        sig.initVerify( key );
	        // getBytes uses the platform default charset, so the bytes must match those the
	        // signature was made over.
	        sig.update( signedData.getBytes() );
	        
	        if ( sig.verify( android.util.Base64.decode( signature, android.util.Base64.DEFAULT ) ) )
	        {
	            testOnly = true;
	        }
	    } 
	    catch (Exception e) 
	    {
	    	Log.e( "GSIAP", e.toString() );
	    }
	    
	    return testOnly;
	}
    
	/**
	 * Marks the row pending at once on the caller's thread, then asks the service for a purchase
	 * intent on the worker thread. On success the purchase UI opens and the outcome arrives
	 * through onActivityResult; on any refusal or exception the row is settled here instead.
	 */
	@Override
	public void buyItem( final String productId ) 
	{
        final int row = GSPurchaseTable.GetRowForItemId( productId );
        GSPurchaseTable.SetItemState( row, "pending" );
        GSPurchaseTable.UpdatePurchaseTable();
        
		mIapQueue.offer( new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{			
					String packageName = mContext.getPackageName();
					// The last argument is the developer payload, sent here as an empty string.
					Bundle buyIntentBundle = mService.getBuyIntent( API_VERSION, packageName, productId, TYPE, "" );
					int responseCode = buyIntentBundle.getInt( "RESPONSE_CODE" );
					
					if ( responseCode == RESULT_OK )
					{
						PendingIntent pendingIntent = buyIntentBundle.getParcelable( "BUY_INTENT" );
						// Uses the activity singleton because an intent sender can only be started
						// from an Activity, not the application context.
						GSPlayerActivity.Instance.startIntentSenderForResult( pendingIntent.getIntentSender(), 
							GOOGLE_IAP_REQUEST_CODE, new Intent(), 0, 0, 0 );
					}
					else
					{
				        // If the user already owns it, mark it as purchased right away.
				        if ( responseCode == RESULT_ITEM_ALREADY_OWNED )
				        {
				        	GSPurchaseTable.SetItemState( row, "purchased" );
				        }
				        else
				        {
				        	GSPurchaseTable.SetItemState( row, "unpurchased" );
				        }
				        					
				        GSPurchaseTable.UpdatePurchaseTable();
					}
				}
				catch ( Exception e )
				{
					Log.e( "GSIAP", e.toString() );
					GSPurchaseTable.SetItemState( row, "unpurchased" );
		        	GSPurchaseTable.UpdatePurchaseTable();
				}
			}
		});
	}
	
	/**
	 * Consumes an owned item so it can be bought again. It works only for ids whose token was
	 * stored by a verified purchase or restore during this object's life; without a token the task
	 * does nothing.
	 */
	@Override
	public void consumeItem( final String productId ) 
	{
        final int row = GSPurchaseTable.GetRowForItemId( productId );
        
        if ( row >= 0 )
        {        
			mIapQueue.offer( new Runnable() 
			{
				@Override
				public void run()
				{
					String packageName = mContext.getPackageName();
					String purchaseToken = mPurchases.get( productId );
					
					if ( purchaseToken != null )
					{
						try 
				        {
							// The token and the purchased state are dropped only after the service
							// confirms the consume; a failed call keeps both, so the consume can
							// be retried.
							if ( mService.consumePurchase( API_VERSION, packageName, purchaseToken ) == RESULT_OK )
							{
								mPurchases.remove( productId );
								GSPurchaseTable.SetItemState( row, "unpurchased" );
					        	GSPurchaseTable.UpdatePurchaseTable(); 
							}
						} 
				        catch (Exception e) 
				        {
				            Log.e( "GSIAP", e.toString() );
				        }
					}
				}
			});
        }
	}

	/**
	 * Fetches store details for the given ids in batches of 20, then signals the game with an
	 * event. Forty-five ids, for example, go out as 20, 20 and 5.
	 */
	@Override
	public void requestPurchaseData( final String[] productIds ) 
	{
		mIapQueue.offer( new Runnable() 
		{
			@Override
			public void run() 
			{
				boolean result = true;
				ArrayList<String> currentSet = new ArrayList<String>();
				
				for ( String productId : productIds )
				{
					currentSet.add( productId );
				
					// Query the SKU details in chunks of 20.
					if ( currentSet.size() == 20 )
					{
						result = handleSkuDetails( currentSet );
						currentSet.clear();
						
						// On a failed batch the list was already cleared, so the call after the
						// loop is skipped and the failure event is raised.
						if ( !result )
						{
							break;
						}
					}
				}
				
				if ( currentSet.size() > 0 )
				{
					result = handleSkuDetails( currentSet );	
				}
	
		        GSPurchaseTable.UpdatePurchaseTable();
	
		        GameRenderer renderer = GSPlayerActivity.Instance.getRenderer();
		        
		        if ( result )
		        {
		        	// The event is queued after the batches' table writes were handed to the
		        	// renderer.
		        	renderer.threadSafeRaiseEvent( "InAppPurchaseDataReceived", null, 0 );
		        }
		        else
		        {
		        	renderer.threadSafeRaiseEvent( "InAppPurchaseDataNotAvailable", null, 0 );
		        }
			}
		});
	}

	/**
	 * Asks the service for the items it reports as owned and replays them into the table on the
	 * renderer thread, storing a token for each verified purchase so consumeItem can use it.
	 */
	@Override
	public void restorePurchases() 
	{
		mIapQueue.offer( new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{	        		
			        String packageName = mContext.getPackageName();
					// A null continuation token asks for the first page of results.
					final Bundle ownedItems = mService.getPurchases( API_VERSION, packageName, TYPE, null );
					int response = ownedItems.getInt( "RESPONSE_CODE" );
					
					if ( response == RESULT_OK )
					{
						GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent( new Runnable()
						{
							@Override
							public void run() 
							{
								ArrayList<String> ownedSkus = ownedItems.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
								ArrayList<String> signatures = ownedItems.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );
								
								for ( int i = 0; i < ownedSkus.size(); i++ )
								{
									String thisResponse = ownedSkus.get( i );
									// Signatures are matched to purchase data by index; a missing
									// one is passed on as null and the check then fails.
									String signature = ( signatures != null && i < signatures.size() ) ? signatures.get( i ) : null;
									
									try 
									{
										JSONObject object = new JSONObject( thisResponse );
										String productId = object.getString( "productId" );
								        int row = GSPurchaseTable.GetRowForItemId( productId );
								        
								        if ( row >= 0 )
								        {
											// Purchase states other than 0, 1 and 2 leave the row
											// unchanged.
											switch ( object.getInt( "purchaseState" ) )
											{
												case 0: // PurchaseState.Purchased
												{
													// Filter out test items and verify the purchase signature.
													if ( mTestItems.contains( productId ) || verifyPurchase( mGoogleLicenseKey, thisResponse, signature ) )
													{
														String purchaseToken = object.getString( "purchaseToken" );
														mPurchases.put( productId, purchaseToken );
														GSPurchaseTable.SetItemState( row, "purchased" );
													}
													else
													{
														Log.w( "GSIAP", "Invalid signature received for product id " + productId );
													}
													break;
												}
												case 1: // PurchaseState.Canceled
												{
													GSPurchaseTable.SetItemState( row, "unpurchased" );
													break;
												}
												case 2: // PurchaseState.Refunded
												{
													GSPurchaseTable.SetItemState( row, "unpurchased" );
													break;
												}
											}	
								        }
									} 
									catch (Exception e) 
									{
										Log.e( "GSIAP", e.toString() );
									}
								}
								
			    		        GSPurchaseTable.UpdatePurchaseTable();
							}							
						});						
					}
				}
				catch ( Exception e )
				{
					Log.e( "GSIAP", e.toString() );
				}
			}
		});						
	}
	
	@Override
	public void onResume() 
	{
				
	}

	/**
	 * Unbinds only when the service is connected; clearing mConnection also stops the worker
	 * thread.
	 */
	@Override
	public void onDestroy() 
	{ 
		if ( mService != null )
		{
			GSPlayerActivity.Instance.unbindService( mConnection );
			mConnection = null;
			mService = null;
		}
	}
	
	/**
	 * True only when the service is bound and reports API version 3 in-app billing as supported
	 * for this package; any error or an unbound service gives false.
	 */
	@Override
	public boolean getIsInitialized()
	{
        int result = -1;
        
        if ( mService != null )
        {
			try 
			{
				// Check to see if billing is available with at least version 3.
				String packageName = mContext.getPackageName();
		        result = mService.isBillingSupported( API_VERSION, packageName, TYPE );
			} 
	        catch (Exception e) 
	        {
	            Log.e( "GSIAP", e.toString() );
			}
        }
        
        return ( result == RESULT_OK );
	}
	
	/**
	 * Returns true when the result carries this class's purchase request code and was handled, so
	 * the caller can stop passing it to other handlers.
	 */
	@Override
	public boolean onActivityResult( int requestCode, int resultCode, Intent data ) 
	{
		boolean result = false;
		
	    switch( requestCode ) 
	    {
	        case GOOGLE_IAP_REQUEST_CODE:
	        	onBuyItemResponse( resultCode, data );
	        	result = true;
		        break;
		        
	        default:
	            result = false;
	    }
	    
	    return result;
	}
	
	/**
	 * Returns an empty string for any id.
	 */
	@Override
	public String oldPurchase( String id )
	{
		return "";
	}
	
	@Override
	public void oldRestorePurchases()
	{
		// Nothing necessary for Android.
	}
}
