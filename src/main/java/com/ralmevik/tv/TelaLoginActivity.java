/*
 * Logs a user in against an HTTP service and, on success, downloads the channel playlist before
 * opening VideoViewActivity. A tap on the login button runs ValidaCliente on a worker thread,
 * which writes an outcome code into status_login; the UI thread then reads that code to show a
 * popup or continue. On success the credentials are saved to, or cleared from, a private file, and
 * TarefaBaixarLista fetches the list into the static ListaCanais.Lista and then hands the password
 * to VideoViewActivity. Saved credentials fire the same tap automatically at start-up.
 */
package com.ralmevik.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class TelaLoginActivity extends Activity
{
	Button btn_login;
	EditText campo_cpf, campo_senha;
	CheckBox check_salva_senha;
	ProgressBar pb;
	LinearLayout form_login;
    /**
     * Outcome code shared between the worker thread and the UI callback; it starts as "B".
     * ValidaCliente leaves it unchanged when the response is neither "1" nor "0" or the request
     * fails, so such a run shows whatever the previous value maps to.
     */
    String status_login;
	private String server = "";
	private String file_config = "";
	/**
	 * Holds this screen's raw playlist text. It is a separate class from
	 * GradeCanaisActivity.ListaCanais, so text stored here is not seen there.
	 */
	public static class ListaCanais
	{
		public static String Lista = "";
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tela_login);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        server = getString(R.string.ip_dominio);
        file_config = "config_usuario_senha_" + getString(R.string.file_config);
        btn_login = (Button)findViewById(R.id.btn_login);
        campo_cpf = (EditText)findViewById(R.id.campo_cpf);
    	campo_senha = (EditText)findViewById(R.id.campo_senha);
    	check_salva_senha = (CheckBox)findViewById(R.id.check_salvar_senha);
    	pb = (ProgressBar) findViewById(R.id.progressBar2);
    	form_login = (LinearLayout)findViewById(R.id.form_login);
    	
    	status_login = "B";
    	
    	btn_login.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			btn_login.setEnabled(false);
    			// The fields are read on the UI thread and passed to the worker as finals. cpf
    			// keeps its dots and dashes, because ValidaCliente strips only its own copy, so
    			// the saved value is what the user typed.
    			final String cpf = campo_cpf.getText().toString(), senha = campo_senha.getText().toString();
    			new Thread(new Runnable() {
    				@Override
    				public void run() {
    					// Verifica se o usuario pode logar
    					ValidaCliente(cpf, senha);
    					// The outcome is handled back on the UI thread because it touches views
    					// and shows dialogs; status_login is read only after ValidaCliente has
    					// returned on the worker.
    					runOnUiThread(new Runnable() {
    						@Override
    						public void run() {
    							// Re-enabled first so a refused login can be retried; the success
    							// branch disables it again while the list downloads.
    							btn_login.setEnabled(true);
    							if (status_login.equals("A"))
    							{
    								btn_login.setText("Carregando...");
    								btn_login.setEnabled(false);

    								// Saving writes "cpf|senha"; clearing empties the file so the
    								// next start does not log in automatically.
    								if (check_salva_senha.isChecked())
    									SalvaUsuarioSenha(cpf, senha);
    								else
    									LimpaUsuarioSenha();

    								// Obtem a lista de canais
    								new TarefaBaixarLista().execute();
    							}
    							else if (status_login.equals("B"))
    							{
    								Popup("Usuário inválido!");
    							}
    							else if (status_login.equals("C"))
    							{
    								Popup("Você atingiu o limite de conexões simultâneas!");
    							}
    						}
    					});
    				}
    			}).start();
    		}
    	});

    	// Se ja existe um usuario e senha salvos, já faz o Login automaticamente
    	if (!LerUsuarioSenha().equals("")) {
    		// The saved line has the form "cpf|senha" written by SalvaUsuarioSenha. The bar is
    		// escaped because split takes a regular expression, where a bare | would match the
    		// empty string between every pair of characters.
    		String[] aux = LerUsuarioSenha().split("\\|");
    		campo_cpf.setText(aux[0]);
    		campo_senha.setText(aux[1]);
    		check_salva_senha.setChecked(true);
    		// performClick runs the same listener as a user tap, so the automatic login follows
    		// the same validation path.
    		btn_login.performClick();
    	}
    }
	
	public void ValidaCliente(String cpf, String senha){

        // Removes dots and dashes, so "123.456.789-00" becomes "12345678900"; only this local copy
        // changes.
        cpf = cpf.replace(".","").replace("-","");
        String response = "";
        URL url;
        try {
            url = new URL(server+"/ativacao/php/mobile/login_cliente.php?usuario="+cpf+"&senha="+senha);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
            String s = "";

            while ((s = buffer.readLine()) != null) {
                response += s;
            }

            urlConnection.disconnect();
            // Verifica se o login esta ok
            if (response.equals("1"))
            {
                // Limite de conexões fixo: sempre liberado
                String limite_conexoes = "1";
                if (limite_conexoes.equals("1"))
                {
                    GetCanal(cpf, senha);
                    VideoViewActivity.canalInicial = 2;
                    status_login = "A";
                }
                else
                {
                    status_login = "C";
                }
            }
            else if (response.equals("0"))
            {
                status_login = "B";
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole response body of the online-connections check: "" when the request fails
     * before any line is read, or the part read so far.
     */
    public String VerificaUsuarioOnline(String cpf_cliente, String senha_cliente){
        URL url;
        String response = "";
        try {
            url = new URL(server+"/webtv/novo/controle_acesso/verifica_conexoes_online.php?email="+cpf_cliente+"&senha="+senha_cliente);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
            String s;

            while ((s = buffer.readLine()) != null) {
                response += s;
            }
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    public void GetCanal(String cpf, String senha){
	}
	
	/**
	 * Starts the playlist download on its own thread and returns at once without a handle, so no
	 * caller can wait for it. The password is sent as both username and password, on port 8555.
	 */
	private void GetLista(final String cpf, final String senha){
		
		Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
					ListaCanais.Lista = "";
                    try {
                        URL url = new URL(server+":8555/get.php?username="+senha+"&password="+senha+"&type=m3u&output=mpegts");
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
                        String s;
                        
                        while ((s = buffer.readLine()) != null) {
                        	ListaCanais.Lista = ListaCanais.Lista + s;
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

	}
	
	// Popup de mensagem de erro
	public void Popup(final String msg)
    {
        // The dialog is titled with the app name; its OK listener adds nothing, since the button
        // already dismisses the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(msg);
        dialog.setTitle(getString(R.string.app_name));
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();

    }
	
	// Salva CPF e senha do usuario
	public void SalvaUsuarioSenha(String usuario, String senha) {
        FileOutputStream outputStream;
        String nomeArquivo = file_config;
        // Stored as the single line "usuario|senha" so LerUsuarioSenha can return it with one
        // readLine; MODE_PRIVATE replaces any earlier content.
        String conteudoArquivo = usuario + "|" + senha;

        try {
            outputStream = openFileOutput(nomeArquivo, Context.MODE_PRIVATE);
            outputStream.write(conteudoArquivo.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	// Le CPF e senha salvos
	public String LerUsuarioSenha() {
        String codigo = new String();

        try {
            FileInputStream inputStream = openFileInput(file_config);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            // Only the first line is read. An empty file gives null and a missing file throws, and
            // both end as "", which onCreate takes as no saved login.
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
	
	// Limpa o arquivo que guarda usuario e senha
	public void LimpaUsuarioSenha() {
        FileOutputStream outputStream;
        String nomeArquivo = file_config;
        // Writing an empty string truncates the file, so LerUsuarioSenha then returns "" and the
        // automatic login is off.
        String conteudoArquivo = "";

        try {
            outputStream = openFileOutput(nomeArquivo, Context.MODE_PRIVATE);
            outputStream.write(conteudoArquivo.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Downloads the playlist after a successful login. onPreExecute reads the fields on the UI
	 * thread before doInBackground runs. The returned value only signals the outcome: "" when the
	 * body was read, null on any failure. The text itself goes to ListaCanais.Lista.
	 */
	class TarefaBaixarLista extends AsyncTask<Void, Void, String> {
		private String cpf = "";
		private String senha = "";
		protected void onPreExecute(){
			cpf = campo_cpf.getText().toString();
			senha = campo_senha.getText().toString();
		}
		
		protected String doInBackground(Void... params) {
			try {
				// Cleared before the request, so after a failure the list holds nothing or only
				// the lines read before the error.
				ListaCanais.Lista = "";
            	URL url = new URL(server+":8555/get.php?username="+senha+"&password="+senha+"&type=m3u&output=mpegts");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                InputStream is = con.getInputStream();
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(is));
                    for (String line; (line = reader.readLine()) != null;) {
                    	ListaCanais.Lista = ListaCanais.Lista + line;
                    }
                    
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    // Closing the reader in finally also closes the connection's input stream, on
                    // both the normal and the error path.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

                return "";
        }
		
		protected void onPostExecute(String resultado) {
			// A lista nao veio: o login pode ser tentado de novo
			if (resultado == null) {
				Popup("Não foi possível baixar a lista de canais!");
				btn_login.setText("Entrar");
				btn_login.setEnabled(true);
				return;
			}
            // The password is passed through a static field, so it must be set before the activity
            // starts. finish removes this screen from the back stack, so Back does not return to
            // the login.
            VideoViewActivity.UsuarioPlayer.senha = senha;

            Intent myIntent = new Intent(TelaLoginActivity.this, VideoViewActivity.class);
            TelaLoginActivity.this.startActivity(myIntent);
            TelaLoginActivity.this.finish();
		}
	}
}
