/*
 * Shows the user's channels as a grid of text cells built from a playlist fetched over HTTP.
 * onCreate calls GetCanal, which starts GetLista on a worker thread and joins it, so the main
 * thread waits for the download to end. The downloaded text lands in the static ListaCanais.Lista
 * and is parsed into the parallel arrays Canais (names) and UrlCanais (addresses). The activation
 * code from LerCodigoAtivacao is sent as both user name and password. The adapter styles each
 * cell, and the selection listener moves a light highlight from cell to cell.
 */
package com.ralmevik.tv;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GradeCanaisActivity extends Activity {
    String[] Canais;
    String[] UrlCanais;
    GridView gradecanais;
    int lastChanelPosition = 0;
    View lastSelectedView = null;
    /**
     * Static holder for the raw playlist text; the GetLista worker thread writes it, and GetCanal
     * reads it only after that thread has been joined.
     */
    public static class ListaCanais{
        static String Lista = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gradecanais_main);

        // Armazena a lista dos canais disponiveis para o usuario
        GetCanal();

        // Instância o gridview
        GridView gv=(GridView)findViewById(R.id.gridview);

        final List<String> canaisList = new ArrayList<String>(Arrays.asList(Canais));

        // Each cell is the built-in single-line TextView stretched to fill its grid slot: centred,
        // 20dp sans-serif, on the grey that the selection listener treats as the unselected
        // colour.
        gv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, canaisList){
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                // Permite configurar controles (itens) separadamente
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
                tv.setLayoutParams(params);

                //obtem os parâmetros do item
                params = (AbsListView.LayoutParams) tv.getLayoutParams();

                //reaplica os parâmetros
                tv.setLayoutParams(params);

                //centraliza o conteúdo.
                tv.setGravity(Gravity.CENTER);

                tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

                //altera o tamanho da fonte
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                tv.setText(canaisList.get(position));

                tv.setBackgroundColor(Color.parseColor("#BEBEBE"));

                return tv;
            }
        });

        // Evento de clique
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            }
        });

        // Evento de selecao
        gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // When another cell was highlighted before, it goes back to grey after the new
                // cell turns light; on the very first selection there is nothing to reset.
                if (lastSelectedView != null) {
                    v.setBackgroundColor(Color.parseColor("#FFFAFA"));
                    lastSelectedView.setBackgroundColor(Color.parseColor("#BEBEBE"));
                }
                else
                v.setBackgroundColor(Color.parseColor("#FFFAFA"));
                lastSelectedView = v;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    public void GetCanal()
    {
        try {
            // join blocks this call until the download thread ends, so the parsing below never
            // sees a half-filled list; if the wait is interrupted, parsing goes ahead with
            // whatever text is there.
            GetLista().join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String[] aux = ListaCanais.Lista.split("#");

        try {
            int cont = 0;
            // Sized for the largest possible count and never negative: an empty list splits into
            // one piece, giving length 0. The arrays are trimmed to cont afterwards, which drops
            // the slots left by skipped entries.
            Canais = new String[Math.max(aux.length - 2, 0)];
            UrlCanais = new String[Canais.length];
            for (int i = 2; i < aux.length; i++) {
                String[] aux2 = aux[i].split("http");
                if (aux2.length < 2) continue; // entrada sem endereço do canal
                // The name is the text after the first comma. In "EXTINF:-1,Canal Um" the comma is
                // at index 9, so pos is 10 and the name is "Canal Um"; with no comma, indexOf
                // gives -1, pos becomes 0 and the whole part is kept.
                int pos = aux2[0].indexOf(',') + 1;

                Canais[cont] = aux2[0].substring(pos);
                UrlCanais[cont] = "http" + aux2[1];
                cont++;
            }
            Canais = Arrays.copyOf(Canais, cont);
            UrlCanais = Arrays.copyOf(UrlCanais, cont);
        }catch (Exception e)
        {
            e.getMessage();
        }
        // An empty result shows a long toast. It can come from a failed download, an empty body or
        // no entry with an address. The grid is still built, only with no cells.
        if (Canais.length == 0) Toast.makeText(this, "Lista de canais indisponível!", Toast.LENGTH_LONG).show();
    }


    /**
     * Starts the download at once and returns the running thread so the caller can join it; the
     * result is left only in ListaCanais.Lista.
     */
    private Thread GetLista(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String codigoAtivacao = LerCodigoAtivacao();
                    ListaCanais.Lista = "";
                    try {
                        URL url = new URL(getString(R.string.ip_dominio) + ":8686/get.php?username="+codigoAtivacao+"&password="+codigoAtivacao+"&type=m3u&output=mpegts");
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
                        String s;

                        while ((s = buffer.readLine()) != null) {
                            // Lines are appended with no separator, which is why GetCanal splits
                            // on '#' and 'http' rather than on line breaks.
                            ListaCanais.Lista = ListaCanais.Lista + s;
                        }
                        urlConnection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ListaCanais.Lista = "";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Fetches one text response for the activation code on a worker thread and joins it, so the
     * caller is blocked until the request ends. The one-element array lets the inner Runnable
     * write the value this method returns: "" if nothing was read.
     */
    private String GetLink(){
        final String codigoAtivacao = LerCodigoAtivacao();
        final String[] link = {""};

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        URL url = new URL(getString(R.string.ip_dominio) + ":8686/includes/ativacao_de_codigo/buscalink.php?codigoAtivacao=" + codigoAtivacao + "&buscalink=buscalink");
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
                        String s;

                        while ((s = buffer.readLine()) != null) {
                            link[0] = link[0] + s;
                        }
                        urlConnection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();


        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return link[0];
    }

    /**
     * Returns the first line of the private file config_clicktv and never null. A missing file
     * throws an IOException and leaves the initial "". An empty file makes readLine return null,
     * which is turned into "" below.
     */
    public String LerCodigoAtivacao() {
        String codigo = new String();

        try {
            FileInputStream inputStream = openFileInput("config_clicktv");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            codigo = bufferedReader.readLine();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (null == codigo) {
            codigo = "";
        }

        return codigo;
    }

}
