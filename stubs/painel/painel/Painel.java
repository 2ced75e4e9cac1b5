// Stand-in for the pay-TV panel (the service's server, which can't be had here): it answers the
// app's calls on 127.0.0.1, ports 80, 8555 and 8686, from the data files in stubs/painel/dados.
package painel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

public class Painel {

    private static final File DADOS = new File("stubs/painel/dados");

    /** Rows of clientes.txt (codigo, validade, canais), canais.txt (id, nome, logo) and guia.txt (canal, hora, programa, sinopse). */
    public final List<String[]> clientes = ler("clientes.txt");
    public final List<String[]> canais = ler("canais.txt");
    public final List<String[]> guia = ler("guia.txt");
    /** Connections opened by inserir_nova_conexao: id, and the pulses drm.php recorded for it. */
    public final Map<String, Integer> pulsos = new ConcurrentHashMap<>();
    /** Every request's path and query, in the order they came. */
    public final List<String> pedidos = new CopyOnWriteArrayList<>();
    /** A request whose path and query hold this text is answered 1.5 s late, as on a slow network. */
    public volatile String lento = "";

    private final AtomicInteger ultimaConexao = new AtomicInteger();
    private final List<HttpServer> servidores = new ArrayList<>();

    public void iniciar() throws IOException {
        for (int porta : new int[] {80, 8555, 8686}) {
            HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
            servidor.createContext("/", troca -> {
                int status;
                byte[] corpo;
                String caminho = troca.getRequestURI().getPath();
                if (!lento.isEmpty() && troca.getRequestURI().toString().contains(lento)) {
                    LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(1500));
                }
                try {
                    byte[] resposta = responder(porta, caminho, troca);
                    status = resposta == null ? 404 : 200;
                    corpo = resposta == null ? new byte[0] : resposta;
                } catch (RuntimeException e) {
                    status = 500;
                    corpo = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                }
                System.out.println("painel :" + porta + " " + troca.getRequestURI() + " -> " + status);
                pedidos.add(troca.getRequestURI().toString());
                boolean imagem = caminho.contains("logos/") || caminho.equals("/epg/epg_z.php");
                troca.getResponseHeaders().set("Content-Type", imagem ? "image/png" : caminho.endsWith(".ts") ? "video/mp2t" : "text/html; charset=UTF-8");
                troca.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
                try (OutputStream saida = troca.getResponseBody()) {
                    saida.write(corpo);
                }
            });
            servidor.start();
            servidores.add(servidor);
        }
    }

    public void parar() {
        for (HttpServer servidor : servidores) {
            servidor.stop(0);
        }
        servidores.clear();
    }

    /** The answer's body, or null for a 404. */
    private byte[] responder(int porta, String caminho, HttpExchange troca) throws IOException {
        Map<String, String> p = parametros(troca.getRequestURI().getRawQuery());
        String[] cliente = cliente(p.get("usuario") != null ? p.get("usuario") : p.get("username"));
        if (porta != 80) {
            if (caminho.equals("/get.php")) {
                return texto(cliente == null || !p.get("username").equals(p.get("password")) ? "" : playlist(cliente, troca));
            }
            if (caminho.startsWith("/includes/logos/")) {
                String nome = caminho.substring("/includes/logos/".length()).replaceFirst("\\.[a-z]+$", "");
                return logo(canal(c -> c[1].toLowerCase().equals(nome)));
            }
            if (caminho.startsWith("/live/")) {
                String[] partes = caminho.split("/");
                cliente = cliente(partes[2]);
                String id = partes[4].replace(".ts", "");
                boolean assina = cliente != null && partes[2].equals(partes[3]) && List.of(cliente[2].split(",")).contains(id);
                return assina ? new byte[188 * 7] : null;
            }
            return null;
        }
        switch (caminho) {
            case "/ativacao/php/mobile/login_cliente.php":
                return texto(cliente(p.get("senha")) != null ? "1" : "0");
            case "/php/prepago/app/verificavalidade.php":
            case "/tvservice/php/prepago/app/verificavalidade.php":
                cliente = cliente(p.get("codigo"));
                return texto(cliente == null ? "" : "Válido até " + cliente[1]);
            case "/epg/epg_z.php": {
                byte[] logo = logo(canalSemEspacos(p.get("nome_canal")));
                return logo == null ? new byte[0] : logo;
            }
            case "/epg/epg_z3_teste.php":
                return texto(agora(canalSemEspacos(p.get("nome_canal"))));
            case "/epg/grade_epg/get_grade_epg.php":
                return texto(grade(canalSemEspacos(p.get("nome_canal")), p.get("nome_canal")));
            case "/webtv/novo/controle_acesso/inserir_nova_conexao.php": {
                if (cliente == null) {
                    return texto("0");
                }
                String id = String.valueOf(ultimaConexao.incrementAndGet());
                pulsos.put(id, 0);
                return texto(id);
            }
            case "/webtv/novo/controle_acesso/drm.php":
                return texto(pulsos.computeIfPresent(p.get("id_s"), (id, n) -> n + 1) != null ? "1" : "0");
            default:
                if (caminho.startsWith("/canais_logos/")) {
                    String slug = caminho.substring("/canais_logos/".length()).replace(".png", "");
                    return logo(canal(c -> slug(c[1]).equals(slug)));
                }
                return null;
        }
    }

    private String playlist(String[] cliente, HttpExchange troca) {
        StringBuilder lista = new StringBuilder("#EXTM3U Albdroid TV\n");
        for (String id : cliente[2].split(",")) {
            String[] canal = canal(c -> c[0].equals(id));
            lista.append("#EXTINF:-1,").append(canal[1]).append('\n')
                    .append("http://").append(troca.getRequestHeaders().getFirst("Host"))
                    .append("/live/").append(cliente[0]).append('/').append(cliente[0]).append('/').append(id).append(".ts\n");
        }
        return lista.toString();
    }

    /** "now|next|synopsis now|synopsis next" at the current time; "|||" for a channel without a guide. */
    private String agora(String[] canal) {
        List<String[]> programas = programas(canal);
        if (programas.isEmpty()) {
            return "|||";
        }
        String hora = new SimpleDateFormat("HH:mm:ss").format(new Date());
        int atual = programas.size() - 1;
        for (int i = 0; i < programas.size(); i++) {
            if (programas.get(i)[1].compareTo(hora) <= 0) {
                atual = i;
            }
        }
        String[] agora = programas.get(atual);
        String[] depois = programas.get((atual + 1) % programas.size());
        return agora[2] + "|" + depois[2] + "|" + agora[3] + "|" + depois[3];
    }

    /** Today's programmes, "dd/MM HH:mm:ss - Title@<br>" each, then the channel's name. */
    private String grade(String[] canal, String nome) {
        List<String[]> programas = programas(canal);
        if (programas.isEmpty()) {
            return "";
        }
        String hoje = new SimpleDateFormat("dd/MM").format(new Date());
        StringBuilder grade = new StringBuilder();
        for (String[] programa : programas) {
            grade.append(hoje).append(' ').append(programa[1]).append(" - ").append(programa[2]).append("@<br>\n");
        }
        return grade.append(nome).toString();
    }

    private List<String[]> programas(String[] canal) {
        List<String[]> programas = new ArrayList<>();
        for (String[] programa : guia) {
            if (canal != null && programa[0].equals(canal[0])) {
                programas.add(programa);
            }
        }
        programas.sort((a, b) -> a[1].compareTo(b[1]));
        return programas;
    }

    private String[] cliente(String codigo) {
        for (String[] cliente : clientes) {
            if (cliente[0].equals(codigo)) {
                return cliente;
            }
        }
        return null;
    }

    private String[] canal(Predicate<String[]> filtro) {
        for (String[] canal : canais) {
            if (filtro.test(canal)) {
                return canal;
            }
        }
        return null;
    }

    private String[] canalSemEspacos(String nome) {
        return canal(c -> c[1].replace(" ", "").equals(nome));
    }

    private byte[] logo(String[] canal) throws IOException {
        return canal == null || canal[2].isEmpty() ? null : Files.readAllBytes(new File(DADOS, "logos/" + canal[2]).toPath());
    }

    /** The name as the app's menu turns it into a logo's file name. */
    private static String slug(String nome) {
        String semAcentos = Normalizer.normalize(nome.replace(" ", "-"), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        return semAcentos.toLowerCase();
    }

    private static byte[] texto(String texto) {
        return texto.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> parametros = new HashMap<>();
        for (String par : query == null ? new String[0] : query.split("&")) {
            String[] chaveValor = par.split("=", 2);
            parametros.put(chaveValor[0], chaveValor.length > 1 ? URLDecoder.decode(chaveValor[1], StandardCharsets.UTF_8) : "");
        }
        return parametros;
    }

    private static List<String[]> ler(String arquivo) {
        List<String[]> linhas = new ArrayList<>();
        try {
            for (String linha : Files.readAllLines(new File(DADOS, arquivo).toPath(), StandardCharsets.UTF_8)) {
                if (!linha.isEmpty() && !linha.startsWith("#")) {
                    linhas.add(linha.split("\\|", -1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return linhas;
    }
}
