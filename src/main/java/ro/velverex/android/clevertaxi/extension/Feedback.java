/*
 * Shows a feedback form and posts the typed comment, with device and app details, to a web
 * endpoint as a form-encoded body. The send button checks connectivity on the UI thread, then does
 * the network work on a new thread. That thread reports back through a Handler created in
 * onCreate, so the result toast is shown on the main thread. Message 0 means sent and closes the
 * screen; message 1 means any failure and leaves it open.
 */
package ro.velverex.android.clevertaxi.extension;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import ro.velverex.android.clevertaxi.core.Repository;
import ro.velverex.android.clevertaxi.core.UserEmailFetcher;
import ro.velverex.android.clevertaxi.granttaxi.R;

public class Feedback extends Activity {
	
	private Button b;
	private Context mContext;
	private Repository repository = Repository.getInstance();
	private Handler showToastHandler;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        
        mContext = this;
        
        // Created on the UI thread, so handleMessage runs there and can show a Toast; what 0 picks
        // the thank-you text, any other value the service-unavailable text.
        showToastHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(mContext, msg.what == 0 ? repository.feedbackThankYouToast : repository.notifServiceUnavailable, Toast.LENGTH_LONG).show();
				super.handleMessage(msg);
			}
        };
        
        b = (Button) findViewById(R.id.bBack);
        b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
        
        b = (Button) findViewById(R.id.bSendFeedback);
        b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (Repository.checkInternetConnection(mContext) == true) {
					Thread thread = new Thread(new Runnable() {
						public void run() {
							try {
								EditText etComment = (EditText) findViewById(R.id.etFeedback);
				
								String comment = etComment.getText().toString();

								String email = UserEmailFetcher.getEmail(mContext);
								
								// A fetched account email fills repository.email only when none is
								// stored, and it stays in the shared repository after this screen
								// closes.
								if (repository.email.equals("") && email != null) {
									repository.email = email;
								}
								
								// Construct data
					            String data  = "device_id=" + URLEncoder.encode(repository.deviceID == null ? "" : repository.deviceID);
								data += "&imei=" + URLEncoder.encode(repository.IMEI == null ? "" : repository.IMEI);
					            data += "&source=" + URLEncoder.encode("android " + android.os.Build.VERSION.RELEASE);								
					            data += "&model=" + URLEncoder.encode(android.os.Build.MODEL);
					            data += "&app-version=" + URLEncoder.encode(repository.versionCode + "");
					            data += "&company_id=" + URLEncoder.encode(repository.companyID + "");
					            data += "&comp_id=" + URLEncoder.encode(repository.companyID + "");
					            data += "&comment=" + URLEncoder.encode(comment);
					            data += "&email=" + URLEncoder.encode(repository.email);
					            
					            // Send data
					            URL url = new URL("https://app2.cabhub.example/comment.php");
					            URLConnection conn = url.openConnection();
					            conn.setDoInput(true);
					            conn.setDoOutput(true);
					            conn.setUseCaches(false);
					            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						        // Writing the body and then reading the input stream completes the
						        // exchange; an HTTP error status makes getInputStream throw into
						        // the catch, so only a readable reply counts as sent.
						        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
					            wr.write(data);
					            wr.flush();
					            wr.close();
					            //Get the Response
					            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					            String line;
					            // The reply is read to the end and discarded; its content does not
					            // affect whether the send counts as a success.
					            do {
					            	line = rd.readLine();
					            } while (line != null);
					            rd.close();
					            showToastHandler.sendEmptyMessage(0);
							} catch (Exception e) {
								// the screen stays open with the comment, to send again
								showToastHandler.sendEmptyMessage(1);
								return;
							}
							// Reached only after success, and it closes the screen from the worker
							// thread.
							finish();
						}
					});
					thread.start();
				} else {
					// Without a connection no thread starts, and the comment stays in the field.
					Toast.makeText(mContext, repository.internetNotConnected, Toast.LENGTH_LONG).show();
				}
			}
		});
    }
}
