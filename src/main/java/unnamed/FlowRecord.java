/*
 * Mutable per-flow tally: the endpoint fields are fixed at construction, while bytes, packets and
 * lastSeen start at zero and are updated by callers; firstSeen is stamped with the wall-clock time
 * when the record is created.
 */
package unnamed;

/** One flow: protocol, source and destination, with its packet and byte counts. */
public final class FlowRecord {
  public final int id;
  public final String protocol;
  public final String srcIp;
  public final int srcPort;
  public final String dstIp;
  public final int dstPort;
  public long bytes;
  public long packets;
  public final long firstSeen = System.currentTimeMillis();
  public long lastSeen;

  public FlowRecord(
      int id, String protocol, String srcIp, int srcPort, String dstIp, int dstPort) {
    this.id = id;
    this.protocol = protocol;
    this.srcIp = srcIp;
    this.srcPort = srcPort;
    this.dstIp = dstIp;
    this.dstPort = dstPort;
  }
}
