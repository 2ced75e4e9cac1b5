/*
 * Builds a channel list screen. A background thread downloads a playlist text. The fragment waits
 * for that thread, splits the text into channel names and stream URLs kept in static arrays, and
 * derives a logo URL for each name. A ListView then shows each name with a circular logo loaded
 * through Universal Image Loader, fading it in the first time each logo loads. Order matters:
 * GetCanal must fill Canais before UrlLogos is sized and before the adapter is built, because the
 * adapter keeps a reference to UrlLogos and reads Canais for its count.
 */
package com.nostra13.universalimageloader.sample.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.sample.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageListFragment extends AbsListViewBaseFragment {

	public static final int INDEX = 0;

	/**
	 * Holds logo URLs that line up with Canais, so index i is the logo for channel i.
	 */
	static String[] UrlLogos;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This returns only after the download has finished and Canais has been rebuilt.
		GetCanal();

		UrlLogos = new String[Canais.length];
		String server = getString(com.ralmevik.tv.R.string.ip_dominio);

		// The lower-cased name becomes the file name. The names listed first get ".png" and all
		// others get ".jpg". For example, "TNT" gives server + ":8686/includes/logos/tnt.png", and
		// "Globo" gives ".../globo.jpg".
		for(int i =0;i<Canais.length;i++)
		{
			// these channels have PNG logos, all others JPG
			if( Canais[i].toLowerCase().equals("tv senado")||
				Canais[i].toLowerCase().equals("tv justi\u00e7a")||
				Canais[i].toLowerCase().equals("tv aparecida")||
				Canais[i].toLowerCase().equals("tnt")||
				Canais[i].toLowerCase().equals("telemax")||
				Canais[i].toLowerCase().equals("telecine action")||
				Canais[i].toLowerCase().equals("seculo 21")||
				Canais[i].toLowerCase().equals("retro music (clipes)")||
				Canais[i].toLowerCase().equals("radio one")||
				Canais[i].toLowerCase().equals("boas novas")||
				Canais[i].toLowerCase().equals("amc")||
				Canais[i].toLowerCase().equals("cultura")||
				Canais[i].toLowerCase().equals("disney jr")||
				Canais[i].toLowerCase().equals("nickelodeon")||
				Canais[i].toLowerCase().equals("boomerang")||
				Canais[i].toLowerCase().equals("can\u00e7\u00e3o nova")||
				Canais[i].toLowerCase().equals("nbr")||
				Canais[i].toLowerCase().equals("discovery sci")||
				Canais[i].toLowerCase().equals("cine brasil")||
				Canais[i].toLowerCase().equals("fox")||
				Canais[i].toLowerCase().equals("megapix")||
				Canais[i].toLowerCase().equals("comedy central")||
				Canais[i].toLowerCase().equals("espn internacional")||
				Canais[i].toLowerCase().equals("espn+")||
				Canais[i].toLowerCase().equals("chef tv")||
				Canais[i].toLowerCase().equals("discovery home health")||
				Canais[i].toLowerCase().equals("discovery civilization")||
				Canais[i].toLowerCase().equals("heart tv")||
				Canais[i].toLowerCase().equals("electrosound"))
				{
					UrlLogos[i] = server + ":8686/includes/logos/" + Canais[i].toLowerCase() + ".png";
				}
				else
				{
					UrlLogos[i] = server + ":8686/includes/logos/" + Canais[i].toLowerCase() + ".jpg";
				}

			// These checks run after the png/jpg choice and replace it, so every name in this
			// group shares cameras.jpg.
			if( Canais[i].toLowerCase().equals("yellowstone national park - geyser")||
			    Canais[i].toLowerCase().equals("47th broadway")||
			    Canais[i].toLowerCase().equals("praia brava itajai")||
			    Canais[i].toLowerCase().equals("praia das conchas")||
			    Canais[i].toLowerCase().equals("praia per\u00f3")||
			    Canais[i].toLowerCase().equals("pra\u00e7a porto rocha")||
			    Canais[i].toLowerCase().equals("boulevard canal")||
			    Canais[i].toLowerCase().equals("praia do forte")||
			    Canais[i].toLowerCase().equals("pra\u00e7a das \u00e1guas"))
			{
				UrlLogos[i] = server + ":8686/includes/logos/cameras.jpg";
			}

			// The same override applies here: these names share radios.jpg.
			if( Canais[i].toLowerCase().equals("bloodstream r\u00e1dio")||
					Canais[i].toLowerCase().equals("motown magic oldies r\u00e1dio")||
					Canais[i].toLowerCase().equals("classic rock r\u00e1dio")||
					Canais[i].toLowerCase().equals("mix it up r\u00e1dio"))
			{
				UrlLogos[i] = server + ":8686/includes/logos/radios.jpg";
			}

		}

		final View rootView = inflater.inflate(R.layout.fr_image_list, container, false);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		// The adapter is created only after UrlLogos is filled, because it copies the array
		// reference when it is constructed.
		listView.setAdapter(new ImageAdapter(getActivity()));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// displayedImages is static and outlives the fragment. Clearing it makes the logos fade in
		// again when the list is next created.
		AnimateFirstDisplayListener.displayedImages.clear();
	}

	private static class ImageAdapter extends BaseAdapter {


		/**
		 * Captured once. If UrlLogos is later given a new array, this adapter keeps the old one.
		 */
		private final String[] IMAGE_URLS = UrlLogos;

		private LayoutInflater inflater;

		private DisplayImageOptions options;

		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		ImageAdapter(Context context) {
			inflater = LayoutInflater.from(context);

			// While loading, the stub drawable is shown. The empty drawable covers a null or empty
			// URI, and the error drawable covers a failed load. Bitmaps are cached in memory and
			// on disk and drawn as circles with a white stroke of width 5.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_stub)
					.showImageForEmptyUri(R.drawable.ic_empty)
					.showImageOnFail(R.drawable.ic_error)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.displayer(new CircleBitmapDisplayer(Color.WHITE, 5))
					.build();
		}

		@Override
		public int getCount() {
			// Matches IMAGE_URLS in length, because UrlLogos was sized from Canais.length in the
			// same pass.
			return Canais.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			View view = convertView;
			// A recycled row reuses the holder stored in its tag, so findViewById runs only when a
			// row is first inflated.
			if (view == null) {
				view = inflater.inflate(R.layout.item_list_image, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) view.findViewById(R.id.text);
				holder.image = (ImageView) view.findViewById(R.id.image);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.text.setText(Canais[position]);
            final String urlImagem = IMAGE_URLS[position];
			ImageLoader.getInstance().displayImage(urlImagem, holder.image, options, animateFirstListener );

			return view;
		}
	}

	public static class ListaCanais
	{
		/**
		 * The download thread writes this and GetCanal reads it, but only after join, which makes
		 * the thread's writes visible.
		 */
		public static String Lista = "";
	}


	/**
	 * Returns the started thread so the caller can wait on it with join.
	 */
	private Thread GetLista()
	{
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					String codigoAtivacao = LerCodigoAtivacao();

					// The activation code is sent as both username and password, and an m3u
					// playlist is requested.
					final String urlString = getString(com.ralmevik.tv.R.string.ip_dominio) + ":8686/get.php?username=" + codigoAtivacao +"&password=" + codigoAtivacao + "&type=m3u&output=mpegts";


					// The value is reset before the request, so a failed request leaves an empty
					// list.
					ListaCanais.Lista = "";

					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(urlString);

					try
					{
						HttpResponse response = httpClient.execute(httpGet);
						InputStream inputStream = response.getEntity().getContent();

						BufferedReader bufferedReader = new BufferedReader(
								new InputStreamReader(inputStream));

						String bufferedStrChunk = null;
						while((bufferedStrChunk = bufferedReader.readLine()) != null){
							// Lines are joined with no newline, so the parser later relies on the
							// "#" and "http" markers instead of line breaks.
							ListaCanais.Lista += bufferedStrChunk;
						}



					}
					catch (Exception e) {
						e.printStackTrace();
						// An empty value here leads to an empty Canais and the "unavailable"
						// toast.
						ListaCanais.Lista = "";
					}
					httpClient.getConnectionManager().shutdown();
				}
				catch (Exception e)
				{
					// This catches failures before the request itself, such as resolving the
					// string resource.
					e.printStackTrace();
				}
			}
		};
		// Start the thread
		Thread thread = new Thread(r);
		thread.start();
		return thread;
	}

	static String[] Canais;
	static String[] UrlCanais;

	public void GetCanal()
	{

		try
		{
			// If the wait is interrupted, parsing continues with whatever Lista holds at that
			// moment.
			GetLista().join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}



		String[] temp1 = ListaCanais.Lista.split("#");

		String nome = "";

		try
		{
			int cont = 0;

			// Math.max keeps the size at zero when there are fewer than two pieces. An empty Lista
			// splits into [""], which would otherwise give a size of -1.
			Canais = new String[Math.max(temp1.length - 2, 0)];
			UrlCanais = new String[Canais.length];

			// each entry from the third on holds "...,<channel name>" followed by the stream URL
			for(int i = 2;i<temp1.length;i++)
			{

				String[] x = temp1[i].split("http");
				if (x.length < 2) continue; // an entry without a stream URL

				// When there is no comma, pos is -1 and substring(0) keeps the whole text as the
				// name.
				int pos = x[0].indexOf(',');

				nome = x[0].substring(pos+1);

				Canais[cont] = nome;
				UrlCanais[cont] = "http" + x[1];


				cont++;
			}
			// Skipped entries leave unused slots at the end, so both arrays are trimmed to the
			// cont entries actually filled.
			Canais = Arrays.copyOf(Canais, cont);
			UrlCanais = Arrays.copyOf(UrlCanais, cont);

		}
		catch (Exception e)
		{
			e.getMessage();
		}
		// This toast is the only sign the user gets that nothing was parsed, whether the download
		// or the parsing produced no entries.
		if (Canais.length == 0) Toast.makeText(getActivity(), "Lista de canais indisponível!", Toast.LENGTH_LONG).show();

	}

	static class ViewHolder {
		TextView text;
		ImageView image;
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Shared by every adapter instance and loader callback. The list is synchronized because
		 * the loader reports completions through this listener.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// The 500 ms fade runs only the first time a URI completes. Later loads, such as
				// cache hits while scrolling, appear without animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}



	/**
	 * Does the same as the activity's reader, but opens the file through the fragment's context.
	 * It returns "" when the file is missing or empty.
	 */
	public String LerCodigoAtivacao() {
		FileInputStream inputStream = null;
		String codigo = new String();
		try {
			inputStream = this.getContext().openFileInput("config_clicktv");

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
