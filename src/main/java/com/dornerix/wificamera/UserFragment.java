/*
 * Shows a settings list for a camera reached over the network and keeps its values in step with
 * the device. When the view is created, GetMenuSettingsValues fetches the current menu settings in
 * the background, parses them into the static fields, and posts to mHandler, which redraws the
 * list and the firmware label. Tapping a row opens a MyPopupWindow or a dialog, and flipping a
 * switch builds a set request. Either way CameraSettingsSendRequest sends the request and, on
 * success, starts another fetch so the list shows what the camera now reports.
 */
package com.dornerix.wificamera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URL;

import org.videolan.vlc.VLCApplication;

public class UserFragment extends Fragment{
	ListView lv;
	LayoutInflater li;
	String[] strarr;
	String[] switcharr;
	MyAdapter myadapter;
	MyPopupWindow popwindow;
	TextView swversion,appversion;
	private ImageLoader mimageloader;
	
	String	noDevice;
	Userdata data;
	DeviceUtil util;
    String DVR_version;
    
    public static String property;
    public static String value;
    
    /**
     * Last firmware version read from the camera. Being static, it outlives this fragment and
     * decides below whether a stored record is created or updated.
     */
    public static String mFWVersionRet;
    
    /**
     * Loop recording length as last reported by the camera; the popup for row 0 offers the choices
     * in timearr.
     */
    public static String recordtime="1MIN";
    String[] timearr = {"1MIN","2MIN","3MIN"};
    
    /**
     * Switch states shared by every instance. getView reads them to set rows 1 to 3, and the fetch
     * and toggle handlers overwrite them.
     */
    public static Boolean MTD = true;
    public static Boolean parkingmonitor = true;
    public static Boolean voiceswitch = true;
    
    /**
     * TV system as last reported by the camera; the popup for row 4 offers the choices in modearr.
     */
    public static String mode="NTSC";
    String[] modearr = {"NTSC","PAL"};
    
    /**
     * One icon per menu row, indexed by row position. It needs at least as many entries as strarr,
     * because getCount uses strarr.length.
     */
    int[] imgarr = {R.drawable.lv_item1,R.drawable.lv_item2,R.drawable.lv_item3,R.drawable.voiceswitch
    		,R.drawable.lv_item4,R.drawable.lv_item5,R.drawable.lv_item6,R.drawable.lv_item7};
    
     /**
      * Runs on the thread that created the fragment, so the fetch can post here to redraw the rows
      * from the statics and show the firmware version once one is known.
      */
     private Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                myadapter.notifyDataSetChanged();
                
                if( mFWVersionRet != null )
	        		swversion.setText(DVR_version+mFWVersionRet);
            }
        };
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.user, null);
		DVR_version =getResources().getString(R.string.DVR_version);
		String[] str_arr={getResources().getString(R.string.Menu_Item1),
				getResources().getString(R.string.Menu_Item2),
				getResources().getString(R.string.Menu_Item3),
				getResources().getString(R.string.Menu_Item4),
				getResources().getString(R.string.Menu_Item5),
				getResources().getString(R.string.Menu_Item6),
				getResources().getString(R.string.Menu_Item7),
				getResources().getString(R.string.Menu_Item8)};
		strarr=str_arr;
		
		String[] switch_arr={getResources().getString(R.string.Ok),
				getResources().getString(R.string.Cancel)};
		switcharr=switch_arr;
		
		//get values
		new GetMenuSettingsValues().execute();
		li = LayoutInflater.from(getActivity());
		
		
		initview(view);
		
		noDevice = getResources().getString(R.string.no_device);
		// Shows the no-device text until a fetch reports a firmware version through mHandler.
		swversion.setText(DVR_version+noDevice);
		
		return view;
	}
	
	private void initview(View view){
		lv = (ListView) view.findViewById(R.id.user_lv);
		swversion = (TextView) view.findViewById(R.id.user_swversion);
		appversion = (TextView) view.findViewById(R.id.user_appversion);
		// If the package lookup fails, it is only logged and the app version label keeps its
		// layout text.
		try {
			appversion.setText(getResources().getString(
					R.string.App_version)
					+ getActivity()
							.getPackageManager()
							.getPackageInfo(
									getActivity().getPackageName(),
									PackageManager.GET_CONFIGURATIONS).versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		myadapter = new  MyAdapter();
		lv.setAdapter(myadapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// rows 1-3 are toggle rows handled by their toggle buttons
				if (position <= 0 || position >= 4) {
				switch (position) {
				case 0:

					popwindow = new MyPopupWindow(getActivity(),
							timearr, "LoopingVideo");
					break;
					
				case 4:
					popwindow = new MyPopupWindow(getActivity(),
							modearr, "TVSystem");
					break;
				case 5:
					popwindow = new MyPopupWindow(getActivity(),
							switcharr, "SD0");
					break;
				case 6:
					popwindow = new MyPopupWindow(getActivity(),
							switcharr, "FactoryReset");
					break;
				// Row 7 sets popwindow to null, so the dismiss hookup below is skipped and only
				// the SSID dialog appears.
				case 7:
					popwindow = null;
					Dialog ssidDialog = new SSIDSettingDialog(getActivity());
					ssidDialog.show();
				default:
					break;
				}
				if (popwindow != null) {
					popwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						public void onDismiss() {
							String[] arguments = new String[1];
							// The tag is a static on MyPopupWindow, and the chosen value is read
							// from this popup. If either is null, nothing is sent. Example: tag
							// LoopingVideo with value 2MIN gives one argument for a set request.
							if (MyPopupWindow.tag != null && popwindow.value != null) {
								arguments[0] = CameraCommand.buildArgument(
										MyPopupWindow.tag, popwindow.value);
								Log.e("user" , "property="+MyPopupWindow.tag + " value="+ popwindow.value);
								URL url = CameraCommand.buildRequestUrl(
										CameraCommand.CGI_PATH,
										CameraCommand.ACTION_SET,
										CameraCommand
												.buildArgumentList(arguments));
								System.out.println("url="+url);
								// Choosing format for SD0 clears the image loader's disk and
								// memory caches before the request goes out.
								if(MyPopupWindow.tag.equals("SD0") && popwindow.value.equals("format") ){
									mimageloader = ImageLoader.getInstance();
									mimageloader.clearDiskCache();
									mimageloader.clearMemoryCache();
								}
								if (url != null)
									new CameraSettingsSendRequest().execute(url);
								else
									Toast.makeText(
											getActivity(),
											getResources().getString(
													R.string.Command_Failed),
											Toast.LENGTH_SHORT).show();
							}

						}
					});
					popwindow.showPopupWindow(view);
				}
				}
				

			}
		});
	}
	/**
	 * Builds one row per entry of strarr, with no item objects or ids. Rows 1 to 3 carry a toggle
	 * bound to the static switch fields.
	 */
	class MyAdapter extends BaseAdapter{

		public int getCount() {
			return strarr.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int index, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so no listener from an earlier row carries
			// over.
			View item = li.inflate(R.layout.user_lv_item, null);
			TextView tv= (TextView) item.findViewById(R.id.user_lv_tv);
			tv.setText(strarr[index]);
			ImageView iv = (ImageView) item.findViewById(R.id.user_lv_iv);
			iv.setImageResource(imgarr[index]);
			
			ToggleButton tb =(ToggleButton) item.findViewById(R.id.user_togglebutton);
			if ( index>0 && index < 4 ) {
				switch (index) {
					case 1:
						tb.setChecked(MTD);
						break;
					case 2:
						tb.setChecked(parkingmonitor);
						break;
					case 3:
						tb.setChecked(voiceswitch);
						break;
				}
				tb.setVisibility(View.VISIBLE);
				
				// The listener is attached after setChecked, so setting the initial state above
				// sends no command; only a user change does.
				tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						String[] arguments = new String[1];
						switch (index) {
						// Each branch stores the new state in the static field at once, before the
						// camera confirms it. A later fetch replaces it with what the camera
						// reports.
						case 2:
							if (arg1){
								arguments[0] = CameraCommand.buildArgument("ParkingMonitor", "ENABLE");
								parkingmonitor = true;
								}
							else{
								arguments[0] = CameraCommand.buildArgument("ParkingMonitor", "DISABLE");
								parkingmonitor = false;
								}
							break;
						case 3:
							if(arg1){
								arguments[0] = CameraCommand.buildArgument("VoiceSwitch", "ON");
								voiceswitch = true;
								}
							else{
								arguments[0] = CameraCommand.buildArgument("VoiceSwitch", "OFF");
								voiceswitch = false;
								}
							break;
						default:
							break;
						}
						
						// The single argument is joined into a set request URL. A null URL gets a
						// failure toast instead of a request.
						URL url = CameraCommand.buildRequestUrl(
								CameraCommand.CGI_PATH,
								CameraCommand.ACTION_SET,
								CameraCommand
										.buildArgumentList(arguments));
						if(url != null)
							new CameraSettingsSendRequest().execute(url);
						else
							Toast.makeText(getActivity(),getResources().getString(R.string.Command_Failed), Toast.LENGTH_SHORT).show();
						
					}
					
					
					
				});
			}
			
			// Row 1 is always drawn grey, unchecked and disabled, whatever MTD holds; its
			// listener goes first, so unchecking it sends nothing.
			if (index == 1) {
				tb.setOnCheckedChangeListener(null);
				tv.setTextColor(Color.GRAY);
				tb.setChecked(false);
				tb.setEnabled(false);
			}
			return item;
			
		}
		
	}
	
	/**
	 * Sends a set request and reports the outcome; success starts a new fetch so the list reflects
	 * the camera.
	 */
	private class CameraSettingsSendRequest extends CameraCommand.SendRequest {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			Context context = VLCApplication.getAppContext();
			Log.e("user" ,"!!!@@@");
			if (context != null) {
				if (result != null)
					result = result.replaceAll("0\\nOK\\n", "");
				if (result != null && result.isEmpty()){
					Toast.makeText(context, context.getResources().getString(R.string.Command_Succeeded), Toast.LENGTH_SHORT).show();
					//refresh menu settings
					new GetMenuSettingsValues().execute();
					
				}
				else
					Toast.makeText(context, context.getResources().getString(R.string.Command_Failed), Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(context, getResources().getString(R.string.Command_Failed), Toast.LENGTH_SHORT).show();
				Log.e("user" ,"!!!");
			}
				
		}
	}
	
	/**
	 * Fetches all menu settings in one request. Arguments passed to execute are ignored, because
	 * the URL comes from CameraCommand.
	 */
	private class GetMenuSettingsValues extends AsyncTask<URL, Integer, String> {
	      
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
 
        @Override
        protected String doInBackground(URL... params) {
            URL url = CameraCommand.commandGetMenuSettingsValuesUrl();
            if (url != null)
                return CameraCommand.sendRequest(url);
            else
                return null;
        }
 
        @Override
        protected void onPostExecute(String result) {
        	// Read before parsing and used only for the disconnected toast, which is skipped once
        	// the fragment has no activity.
        	Activity activity = getActivity();
            if (result != null)
            {
            	
            	try{
                // Each setting is read by splitting on its key and then on the line separator,
                // keeping the first piece. Example: text holding MTD=ON then a line break yields
                // ON. A missing key makes index 1 out of range; the empty catch swallows that, so
                // the field keeps its old value, as it does for any text other than ON or OFF.
                String[] results = result.split("MTD=")[1]
                        .split(System.getProperty("line.separator"));
                Log.e("kevin",results[0]);
                if (results[0].equals("OFF")){
                	MTD = false;
                }
                else if (results[0].equals("ON")){
                    	MTD = true;
                    }
            	}catch (Exception e) {
					
				}
        	
            	try{
                    String[] results = result.split("ParkingMonitor=")[1]
                            .split(System.getProperty("line.separator"));
                    Log.e("kevin",results[0]);
                    if (results[0].equals("ENABLE")){
                    	parkingmonitor = true;
                    	}
                    else if (results[0].equals("DISABLE")){
                    	parkingmonitor = false;
                    	}
            	}catch (Exception e) {
					
				}
            	
            	try{
                    String[] results = result.split("VoiceSwitch=")[1]
                            .split(System.getProperty("line.separator"));
                    Log.e("kevin",results[0]);
                    if (results[0].equals("ON")){
                    	voiceswitch = true;
                    	}
                    else if (results[0].equals("OFF")){
                    	voiceswitch = false;
                    	}
            	}catch (Exception e) {
					
				}
            	
            	try{
                    String[] results = result.split("LoopingVideo=")[1]
                            .split(System.getProperty("line.separator"));
                    Log.e("kevin",results[0]);
                    // Unlike the switches, whatever text follows the key is stored as is.
                    if (results[0] != null  ) {
                        recordtime = results[0];
                    }
            	}catch (Exception e) {
					
				}
            	
            	try{
                    String[] results = result.split("TVSystem=")[1]
                            .split(System.getProperty("line.separator"));
                    Log.e("kevin",results[0]);
                    if (results[0] != null  ) {
                    	mode = results[0];
                    }
            	}catch (Exception e) {
					
				}
                
                try	{
                		String[] results = result.split("FWversion=")[1]
                                .split(System.getProperty("line.separator"));
                		Log.e("kevin",results[0]);
                		
                		if (results[0] != null  ) {
    	                	// The first version seen while the static is null creates a stored
    	                	// record. Later versions update that record only when they differ from
    	                	// the version it holds.
    	                	if( mFWVersionRet == null ){
    	                		mFWVersionRet = results[0];
    	                		swversion.setText(DVR_version+noDevice);
    	                		data.setSwversion(mFWVersionRet);
    	        	            util.createItem(data);
    	                		System.out.println("createdata  ~~~~~~~~~~");
    	                	}else{
    	                		mFWVersionRet = results[0];
    	                		if( !mFWVersionRet.equals(data.getSwversion()) ){
    	                			data.setSwversion(mFWVersionRet);
    	        	            	util.updateItem(data);
    	                			System.out.println("updatedata  ~~~~~~~~~~");
    	                		}
    	                	}
    	                }
                	}catch (Exception e) {
					}
               
                // This post happens even if every parse failed, so the list is redrawn from
                // whatever the statics now hold.
                mHandler.sendMessage(mHandler.obtainMessage());
                  
            } else {
                if (activity != null)
                    Toast.makeText(activity,
                            activity.getResources().getString(R.string.Disconnected), Toast.LENGTH_LONG).show();
            	}
            	super.onPostExecute(result);
        	}
    	}
}
