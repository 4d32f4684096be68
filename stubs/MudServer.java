/*
 * A stand-in for a MUD game server, for running the client here. It is no game: it greets in
 * ANSI colour, echoes each line it receives back in colour with a prompt, and hangs up on "quit".
 *
 * Start it with the JDK's source launcher, no build step:
 *   java stubs/MudServer.java PORT [--charset-prompt START END]
 * With --charset-prompt it first sends a line and a charset prompt from START to END, reads the
 * client's answer and from then on encodes in the charset named there.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class MudServer {
  static final String ESC = "\u001b[";

  public static void main(String[] args) throws IOException {
    if (args.length != 1 && !(args.length == 4 && args[1].equals("--charset-prompt"))) {
      System.err.println("Usage: java stubs/MudServer.java PORT [--charset-prompt START END]");
      System.exit(2);
    }
    int port = Integer.parseInt(args[0]);
    String start = args.length == 4 ? args[2] : null;
    String end = args.length == 4 ? args[3] : null;
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    System.err.println("MUD stand-in listening on " + server.getInetAddress().getHostAddress() + ":" + port);
    for (;;) {
      Socket sock = server.accept();
      new Thread(() -> serve(sock, start, end), "client " + sock.getPort()).start();
    }
  }

  static void serve(Socket sock, String start, String end) {
    try (sock) {
      InputStream in = sock.getInputStream();
      OutputStream out = sock.getOutputStream();
      Charset charset = Charset.forName("Cp1252");
      if (start != null) {
        send(out, charset, "Welcome, traveller.\r\n" + start + " UTF-8, Cp1252, ISO-8859-2 " + end);
        String name = readLine(in, charset);
        if (name == null) {
          return;
        }
        try {
          charset = Charset.forName(name.trim());
          send(out, charset, "Charset set to " + charset.name() + ".\r\n");
        } catch (IllegalArgumentException e) {
          send(out, charset, "Unknown charset \"" + name.trim() + "\", keeping " + charset.name() + ".\r\n");
        }
      }
      out.write(new byte[] {(byte) 0xff, (byte) 0xfb, 0x01}); // telnet IAC WILL ECHO
      StringBuilder colours = new StringBuilder();
      String[] names = {"black", "red", "green", "yellow", "blue", "magenta", "cyan", "white"};
      for (int i = 0; i < names.length; i++) {
        colours.append(ESC).append(30 + i).append('m').append(names[i]).append(' ');
      }
      send(out, charset, ESC + "1;33mWelcome to the MUD stand-in, caf\u00e9 guest." + ESC + "0m\r\n"
          + colours + ESC + "0m\r\n"
          + ESC + "4mType a line to hear it back, or " + ESC + "1mquit" + ESC + "0m to leave.\r\n> ");
      String line;
      while ((line = readLine(in, charset)) != null) {
        line = line.replace("\r", "");
        if (line.equals("quit")) {
          send(out, charset, ESC + "31mFarewell, " + sock.getInetAddress().getHostAddress() + "." + ESC + "0m\r\n");
          break;
        }
        send(out, charset, ESC + "36mYou say: " + ESC + "1;32m" + line + ESC + "0m ("
            + line.length() + " characters)\r\n> ");
      }
    } catch (IOException e) {
      System.err.println(e);
    }
  }

  static void send(OutputStream out, Charset charset, String text) throws IOException {
    out.write(text.getBytes(charset));
    out.flush();
  }

  /** Reads up to the next LF; null at the end of the stream with nothing read. */
  static String readLine(InputStream in, Charset charset) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != -1 && b != '\n') {
      line.write(b);
    }
    return b == -1 && line.size() == 0 ? null : new String(line.toByteArray(), charset);
  }
}
