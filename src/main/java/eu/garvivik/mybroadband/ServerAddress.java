/*
 * Mutable host and port pair, port 8080 unless given, printed by toString as host:port;
 * ServerTarget takes its host string as the server URL.
 */
package eu.garvivik.mybroadband;

public class ServerAddress {
  private String host;
  private int port;


  public ServerAddress() {
    this.host = "";
    this.port = 8080;
  }

  public ServerAddress(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public String getHost() {
    return host;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  @Override
  public String toString() {
    return host+":"+port;
  }


}
