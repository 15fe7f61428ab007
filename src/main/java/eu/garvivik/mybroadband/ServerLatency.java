/*
 * Holds one server's id, name, address, secure flag and measured latency, where -1 means not
 * measured yet; ServerPinger writes the latency into it and uses -2 to mark a failed test.
 */
package eu.garvivik.mybroadband;

public class ServerLatency {
	private int id;
	private String name;
	private ServerAddress server;
	private long latencyMs;
	private boolean secure;
	
	public ServerLatency() {
		this.id = -1;
		this.name = "";
		this.server = new ServerAddress();
		this.latencyMs = -1;
		this.secure = false;
	}
	
	public ServerLatency(int id, String name, ServerAddress server, boolean secure) {
		this.id = id;
		this.name = name;
		this.server = server;
		this.latencyMs = -1;
		this.secure = secure;
	}

	public int getId() {
		return id;
	}
	
	public void setLatencyMs(long valueMS) {
		this.latencyMs = valueMS;
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * The -1 unset mark is cleared to 0 before the first addition, so samples of 12 and 15 give 27
	 * rather than 26.
	 */
	public void addLatency(long valueMS) {
		if (this.latencyMs == -1) this.latencyMs = 0;
		this.latencyMs += valueMS;
	}
	
	public ServerAddress getServer() {
		return this.server;
	}
	
	public long getLatencyMs() {
		return this.latencyMs;
	}
	
	public boolean isSecure() {
		return this.secure;
	}

	@Override
	public String toString() {
		return server.toString();
	}
}
