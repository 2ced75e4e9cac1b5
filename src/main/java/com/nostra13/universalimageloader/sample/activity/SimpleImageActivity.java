/*
 * Sets up the image loader, shows the channel list fragment, and starts a background request whose
 * whole response text becomes the window title. The request URL is a string resource plus a path,
 * with the activation code from the app's private file appended as the query value. onCreate
 * returns without waiting for the response; the title changes later on the UI thread.
 */
package com.nostra13.universalimageloader.sample.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.sample.fragment.ImageListFragment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SimpleImageActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list fragment's adapter calls ImageLoader.getInstance().displayImage, so the
		// singleton has to be initialized before that fragment is created.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		String fragmentName = ImageListFragment.class.getSimpleName();

		// The tag is the fragment's simple class name, and the same tag is passed to replace
		// below. A fragment the manager restored, for example after a rotation, is reused instead
		// of a second instance being created.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentName);
		if (fragment == null) {
			fragment = new ImageListFragment();
		}

		// URL to request
		final String url = getString(com.ralmevik.tv.R.string.ip_dominio) + "/tvservice/php/prepago/app/verificavalidade.php?getexpiracao=getexpiracao&codigo="+LerCodigoAtivacao();
		// String to place our result in
		final String[] result = {""};
		// Android does not allow network calls on the main thread, so the request runs on its own
		// thread.
		Runnable r = new Runnable() {

			public void run() {
				// Perform the HTTP request and retrieve the result
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try
				{
					HttpGet httpGet = new HttpGet(url);
					HttpResponse response = httpClient.execute(httpGet);
					InputStream inputStream = response.getEntity().getContent();

					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(inputStream));
					String bufferedStrChunk = null;
					while((bufferedStrChunk = bufferedReader.readLine()) != null){
						// result is a one-element array so the anonymous class can change it.
						// Lines are joined with no separator, so a response of "a" and "b" on two
						// lines becomes "ab".
						result[0] += bufferedStrChunk;
					}
					// the title can only be changed on the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setTitle(result[0]);
						}
					});
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// This runs after a success and after either caught exception.
				httpClient.getConnectionManager().shutdown();

			}
		};
		// Start the thread
		new Thread(r).start();

		getSupportFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, fragment, fragmentName)
				.commit();


	}

	/**
	 * Returns the first line of the private file "config_clicktv". It returns "" when the file
	 * cannot be opened, because codigo stays empty, and also when the file is empty, because
	 * readLine returns null.
	 */
	private String LerCodigoAtivacao() {
		FileInputStream inputStream = null;
		String codigo = new String();
		try {
			inputStream = openFileInput("config_clicktv");

			InputStreamReader inputStreamReader =
					new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			codigo = bufferedReader.readLine();

			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return codigo == null? "" : codigo;
	}
}
