/*
 * Provides a dialog for viewing and changing the camera's Wi-Fi name and key. On creation it binds
 * the views, attaches a validator to each field that runs on every edit, and starts GetWifiInfo,
 * which fetches the current values, parses them into the fields and re-validates them. OK
 * validates both fields and, when they pass, sends an update request and then a reactivate
 * request, each as its own task, before closing. Each task sets the shared mWaitingState flag when
 * it starts and clears it when it finishes, through setWaitingState.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.milato.hihz.R;
import com.milato.hihz.cgi.CameraCommand;

import java.net.URL;

public class SSIDSettingDialog extends Dialog implements View.OnClickListener{
    EditText mSsid;
    EditText mEncryptionKey;

    Button okButton;
    Button cancleButton;

    /**
     * True while a fetch or send task is running; setWaitingState passes only actual changes on to
     * setWaitingIndicator.
     */
    private boolean mWaitingState = false;
    /**
     * Set only by clearWaitingIndicator and restoreWaitingIndicator, and passed as the visibility
     * argument when the waiting state changes.
     */
    private boolean mWaitingVisible = false;
    /**
     * Reused in onClick for both outgoing commands, so each request is started before the field is
     * overwritten.
     */
    URL url;

    Context context;

    Handler handler;

    public SSIDSettingDialog(Context context) {
        super(context, R.style.FloatDialog);
        // Kept for the failure toast in GetWifiInfo, which may run after the dialog has closed.
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssid_dialog_layout);
        mSsid = findViewById(R.id.ssid);
        mEncryptionKey = findViewById(R.id.password);
        okButton = findViewById(R.id.ok_button);
        cancleButton = findViewById(R.id.cancle_button);
        okButton.setOnClickListener(this);
        cancleButton.setOnClickListener(this);

        // Validation runs on every change, so errors appear while typing; setText calls from
        // GetWifiInfo trigger it too, because the watchers are attached before the fetch starts.
        mSsid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                checkSsid(mSsid);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mEncryptionKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                checkEncryptionKey(mEncryptionKey);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Takes no arguments, because doInBackground builds its own URL.
        new GetWifiInfo().execute();//通过此方法把SSID和Pass取回并显示出来
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ok_button:
                // A name or key that fails its check keeps the dialog open, its error shown.
                checkSsid(mSsid);
                checkEncryptionKey(mEncryptionKey);
                if (mSsid.getError() != null || mEncryptionKey.getError() != null)
                    break;
                //更新url有可能为空
                url = CameraCommand.commandUpdateUrl(mSsid.getText().toString(), mEncryptionKey.getText().toString());
                // If no update URL can be built, the change is skipped but the reactivate request
                // below is still attempted.
                if (url != null){
                    new NetworkConfigurationSendRequest().execute(url);
                }
                url = CameraCommand.commandReactivateUrl();//发送完之后再发送重设网络
                if (url != null) {
                    new NetworkConfigurationSendRequest().execute(url);
                }
                // Closes straight after starting the tasks, so their results are not shown in this
                // dialog.
                dismiss();
                break;
            case R.id.cancle_button:
                //关闭Dialog
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Forwards the new state together with the current visibility flag, and only when the state
     * actually changes.
     */
    private void setWaitingState(boolean waitingState) {
        if (mWaitingState != waitingState) {
            mWaitingState = waitingState;
            setWaitingIndicator(mWaitingState,mWaitingVisible);
        }
    }

    private void setWaitingIndicator(boolean waitingState,boolean waitingVisible) {

    }

    /**
     * Reads the current SSID and key from the camera and fills the fields, or shows a toast when
     * nothing comes back.
     */
    private class GetWifiInfo extends AsyncTask<URL, Integer, String> {
        @Override
        protected void onPreExecute() {
            setWaitingState(true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... urls) {
            URL url = CameraCommand.commandWifiInfoUrl();
            if (url != null) {
                return CameraCommand.sendRequest(url);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    if (result.contains(CameraCommand.PROPERTY_SSID))  {
                        // Takes the text after the first marker, up to the next newline; for
                        // example "…<marker>Cam01\nnext" yields "Cam01". If the split marker is
                        // missing, index 1 throws and the catch block parses the reply instead.
                        String[] getSSID = result.split(CameraCommand.PROPERTY_SSID_S);
                        String[] getSSID2 = getSSID[1].split("\n");
                        mSsid.setText(getSSID2[0]);
                    }
                    if(result.contains(CameraCommand.PROPERTY_ENCRYPTION_KEY) ){
                        String[] getKey = result.split(CameraCommand.PROPERTY_ENCRYPTION_KEY_S);
                        String[] getKey2 = getKey[1].split("\n");
                        mEncryptionKey.setText(getKey2[0]);
                    }
                } catch (Exception e) {
                    // Fallback format: lines in groups of three, where the second line must
                    // contain "OK" and the third is name=value. A trailing incomplete group is
                    // ignored because of the i + 2 check, and the limit of 2 keeps any further '='
                    // in the value, so "k=a=b" gives "a=b".
                    String[] rep = result.split(System.getProperty("line.separator"));
                    // Check for no error
                    for (int i = 0; i + 2 < rep.length; i += 3) {
                        if (rep[i+1].contains("OK")) {
                            String[] s = rep[i+2].split("=",2);
                            if (s.length == 2) {
                                if (s[0].equalsIgnoreCase(CameraCommand.PROPERTY_SSID)) {
                                    mSsid.setText(s[1]);
                                } else if (s[0].equalsIgnoreCase(CameraCommand.PROPERTY_ENCRYPTION_KEY)) {
                                    mEncryptionKey.setText(s[1]);
                                }
                            }
                        }
                    }
                }
            } else{
                // A null result, whether from a missing URL or from sendRequest, leaves the fields
                // unchanged.
                if (context != null) {
                    Toast.makeText(context, context.getResources().getString(R.string.message_fail_get_info), Toast.LENGTH_LONG).show();
                }
            }
            setWaitingState(false);
            // Re-checks after filling, so empty or out-of-range fetched values are flagged at
            // once.
            checkSsid(mSsid);
            checkEncryptionKey(mEncryptionKey);
            super.onPostExecute(result);
        }
    }

    /**
     * Adds the waiting flag around CameraCommand.SendRequest; the superclass sends the request and
     * handles the reply.
     */
    private class NetworkConfigurationSendRequest extends CameraCommand.SendRequest {
        @Override
        protected void onPreExecute() {
            setWaitingState( true );
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute( String result ) {
            setWaitingState( false );
            super.onPostExecute( result );
        }
    }

    /**
     * Accepts 1 to 32 characters; for example, 33 characters gives the too-long error. onClick
     * reads the resulting error state to decide whether to send.
     */
    private void checkSsid( EditText field ) {
        String text = field.getText().toString();
        if ( text.length() == 0 ) {
            field.setError( field.getResources().getString(R.string.error_no_ssid) );
        } else if ( text.length() > 32 ) {
            field.setError( field.getResources().getString(R.string.error_ssid_too_long) );
        } else {
            field.setError( null );
        }
    }

    /**
     * Accepts 8 to 63 characters, counted as Java chars; for example, 7 gives the too-short error
     * and 64 gives the too-long error.
     */
    private void checkEncryptionKey( EditText field ) {
        int len = field.getText().toString().length();

        if ( len == 0 ) {
            field.setError( field.getResources().getString(R.string.error_no_key) );
        } else if ( len < 8 ) {
            field.setError( field.getResources().getString(R.string.error_key_too_short) );
        } else if ( len > 63 ) {
            field.setError( field.getResources().getString(R.string.error_key_too_long) );
        } else {
            field.setError( null );
        }
    }

    /**
     * Marks the indicator hidden and passes false as the state, whatever mWaitingState holds.
     */
    private void clearWaitingIndicator() {
        mWaitingVisible = false;
        setWaitingIndicator( false, true );
    }

    /**
     * Marks the indicator visible again and reapplies the state that was tracked while it was
     * hidden.
     */
    private void restoreWaitingIndicator() {
        mWaitingVisible = true;
        setWaitingIndicator( mWaitingState, true );
    }
}
