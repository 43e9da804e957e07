/*
 * Runs a local VPN that routes all IPv4 traffic of the device into a tun interface and relays it
 * to the real destinations. handlePacket parses each packet, counts it in flows, and sends TCP
 * payloads through TcpSession objects and UDP payloads through protected DatagramChannels. Replies
 * are rebuilt by buildTcpPacket or buildUdpPacket and written back with writeToTun. onStartCommand
 * establishes the interface and then starts a task every TICK_MS plus a daemon thread named
 * tun-reader. teardown, reached from the stop action, onDestroy, onRevoke or a failed start,
 * closes every channel and session. flows is guarded by its own monitor, the session maps are
 * concurrent, and tun writes are serialized on writeLock.
 */
package com.example.test_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.CollectionSizes;
import unnamed.Checks;
import unnamed.FlowRecord;
import unnamed.FlowsPostTask;
import unnamed.ForegroundCompat;
import unnamed.KeyValue;
import unnamed.MapBuilder;
import unnamed.ServiceRunnable;
import unnamed.TcpSession;
import unnamed.TcpTask;
import unnamed.UdpReceiveTask;

/**
 * 本地 VPN 抓包：从 tun 读取 IPv4 包，解析 TCP/UDP/DNS/ICMP 并记录流量，
 * 经 protect() 的套接字转发到原目标，回包重新封装成 IP 包写回 tun。
 */
public final class PacketCaptureVpnService extends VpnService {

  /**
   * Sent both by MainActivity's Stop button and by the notification's stop action.
   */
  public static final String ACTION_STOP = "com.example.test_app.capture.STOP";

  private static final String CHANNEL_ID = "packet_capture";
  private static final int NOTIFY_ID = 42;

  private static final String VPN_ADDRESS = "10.0.8.1"; // 本端地址
  private static final String VPN_ROUTE = "0.0.0.0"; // 0.0.0.0/0，全量路由
  private static final String VPN_DNS = "8.8.8.8";
  private static final int VPN_MTU = 1500;
  /**
   * Delay in milliseconds between runs of the scheduled task, and also its initial delay.
   */
  private static final int TICK_MS = 400;
  private static final long TCP_IDLE_MS = 120_000; // TCP 会话空闲超时
  private static final long UDP_IDLE_MS = 90_000; // UDP 通道空闲超时
  /**
   * A data segment that would push a session's buffered bytes past this cap is not buffered and
   * not acknowledged. For example, 60000 buffered plus 6000 new exceeds 65536.
   */
  private static final int MAX_BUFFERED_BYTES = 64 * 1024; // 每会话待转发缓冲上限

  /**
   * Reported as "running" in every snapshot.
   */
  public static volatile boolean running;
  public static volatile PacketCaptureVpnService instance;

  public ParcelFileDescriptor vpnInterface;
  public FileInputStream tunInput;
  public FileOutputStream tunOutput;
  /**
   * Only incremented while holding the flows monitor, so new records get ids 1, 2, 3 and so on
   * without gaps.
   */
  public int flowSeq;

  /**
   * Lets only one start request build an interface; it is reset by teardown or by a failed
   * establish.
   */
  public final AtomicBoolean started = new AtomicBoolean(false);
  public final ExecutorService executor = Executors.newCachedThreadPool();
  public final ScheduledExecutorService scheduler =
      Executors.newSingleThreadScheduledExecutor();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  // 聚合去重：key = proto|src:port>dst:port
  public final LinkedHashMap<String, FlowRecord> flows = new LinkedHashMap<>();

  // DNS 缓存：IP → 域名（从 DNS 响应中填充）
  public final ConcurrentHashMap<String, String> ipHostnames = new ConcurrentHashMap<>();
  // UDP：srcPort>dstIp:dstPort → 已 connect 的出口 DatagramChannel；最近活跃时间用于回收
  public final ConcurrentHashMap<String, DatagramChannel> udpChannels =
      new ConcurrentHashMap<>();
  /**
   * Shares its keys with udpChannels; cleanupIdleSessions compares these times with UDP_IDLE_MS.
   */
  public final ConcurrentHashMap<String, Long> udpLastActive = new ConcurrentHashMap<>();
  // TCP 会话表
  public final ConcurrentHashMap<String, TcpSession> tcpSessions =
      new ConcurrentHashMap<>();
  /**
   * Serializes writes to tunOutput, so that packets written from different threads are not
   * interleaved.
   */
  public final Object writeLock = new Object();

  /**
   * Source of the IPv4 identification field; fillIpHeader keeps only the low 16 bits, so it wraps
   * after 65535.
   */
  public final AtomicInteger ipIdCounter = new AtomicInteger(1);

  @Override
  public final void onCreate() {
    super.onCreate();
    instance = this;
    // The channel must exist before the foreground notification built on CHANNEL_ID is posted.
    NotificationChannel ch = new NotificationChannel(
        CHANNEL_ID, "抓包服务", NotificationManager.IMPORTANCE_LOW);
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm != null) nm.createNotificationChannel(ch);
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky service restarted by the system gets a null intent, which is treated as a start
    // request.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_STOP.equals(action)) {
      teardown();
      return START_STICKY;
    }
    // While a capture is active, further start requests are ignored.
    if (!started.compareAndSet(false, true)) return START_STICKY;

    try {
      startForegroundNotification();

      Builder builder = new Builder()
          .setSession("网测工具抓包")
          .addAddress(VPN_ADDRESS, 32)
          .addRoute(VPN_ROUTE, 0)
          .addDnsServer(VPN_DNS)
          .setMtu(VPN_MTU);

      // establish returns null when the app is not prepared for VPN use. Resetting started lets a
      // later request try again.
      ParcelFileDescriptor pfd = builder.establish();
      if (pfd == null) {
        started.set(false);
        stopSelf();
        return START_STICKY;
      }
      vpnInterface = pfd;
      tunInput = new FileInputStream(pfd.getFileDescriptor());
      tunOutput = new FileOutputStream(pfd.getFileDescriptor());
      running = true;

      publishFlows(); // 立刻先推一次快照

      // 每 TICK_MS 毫秒执行一次周期任务
      scheduler.scheduleWithFixedDelay(new ServiceRunnable(this, 0), TICK_MS, TICK_MS,
          TimeUnit.MILLISECONDS);
      Thread t = new Thread(new ServiceRunnable(this, 1), "tun-reader");
      t.setDaemon(true);
      t.start();
    } catch (Exception e) {
      // Any failure during setup undoes the partial state through the same path as a stop.
      teardown();
    }
    return START_STICKY;
  }

  @Override
  public final void onDestroy() {
    teardown();
    instance = null;
    super.onDestroy();
  }

  @Override
  public final void onRevoke() {
    // 用户在系统设置里撤销 VPN 权限 → 必须清理
    teardown();
    super.onRevoke();
  }

  // ------------------- 生命周期 -------------------

  public final void teardown() {
    // May run several times; each step copes with fields already nulled and maps already empty.
    started.set(false);
    running = false;
    scheduler.shutdownNow();
    try {
      ParcelFileDescriptor pfd = vpnInterface;
      // Closing the descriptor ends the interface that both tunInput and tunOutput were opened on.
      if (pfd != null) pfd.close();
    } catch (Exception e) {
    }
    vpnInterface = null;
    tunInput = null;
    tunOutput = null;
    for (DatagramChannel dc : udpChannels.values()) {
      try {
        dc.close();
      } catch (Exception e) {
      }
    }
    udpChannels.clear();
    udpLastActive.clear();
    for (TcpSession session : tcpSessions.values()) {
      session.close();
    }
    tcpSessions.clear();
    // The final snapshot reports running as false but keeps the recorded flows.
    publishFlows();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  public final void startForegroundNotification() {
    Intent stopIntent = new Intent(this, PacketCaptureVpnService.class).setAction(ACTION_STOP);
    // The notification's stop button sends ACTION_STOP back to this service.
    PendingIntent stopPending = PendingIntent.getService(this, 0, stopIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent contentPending;
    if (launchIntent != null) {
      contentPending = PendingIntent.getActivity(this, 0, launchIntent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    } else {
      // Without a launch intent, tapping the notification does nothing.
      contentPending = null;
    }
    Notification.Builder nb = new Notification.Builder(this, CHANNEL_ID);
    nb.setContentTitle("网测工具抓包")
        .setContentText("抓包进行中：本机流量经本地 VPN 隧道转发")
        .setSmallIcon(getApplicationInfo().icon)
        .setOngoing(true);
    if (contentPending != null) {
      nb.setContentIntent(contentPending);
    }
    nb.addAction(new Notification.Action.Builder(null, "停止抓包", stopPending).build());
    Notification notification = nb.build();
    // From API 29 the start goes through ForegroundCompat; older versions use startForeground with
    // NOTIFY_ID.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // API 29+ 通过兼容方法启动前台服务
      ForegroundCompat.startForeground(this, notification);
      return;
    }
    startForeground(NOTIFY_ID, notification);
  }

  /**
   * Iterating the concurrent maps while removing entries is allowed, because their iterators are
   * weakly consistent.
   */
  public final void cleanupIdleSessions() {
    long now = System.currentTimeMillis();
    for (Map.Entry<String, TcpSession> entry : tcpSessions.entrySet()) {
      TcpSession session = entry.getValue();
      // A TCP session last active at time t is closed once now passes t + 120000 ms.
      if (now - session.lastActivity > TCP_IDLE_MS) {
        session.close();
      }
    }
    for (Map.Entry<String, Long> entry : udpLastActive.entrySet()) {
      String key = entry.getKey();
      // Stale UDP keys are removed from both maps, so the next packet on that key opens a new
      // channel.
      if (now - entry.getValue() > UDP_IDLE_MS) {
        // A key whose channel is already gone only loses its timestamp.
        DatagramChannel dc = udpChannels.remove(key);
        udpLastActive.remove(key);
        if (dc == null) {
          continue;
        }
        try {
          dc.close();
        } catch (Exception e) {
        }
      }
    }
  }

  // ------------------- 流量记录 -------------------

  public final void recordFlow(
      String protocol, int srcIp, int srcPort, int dstIp, int dstPort, int length) {
    String key = protocol + "|" + srcIp + ":" + srcPort + ">" + dstIp + ":" + dstPort;
    // flows is a plain LinkedHashMap, so every read and write holds its monitor.
    synchronized (flows) {
      FlowRecord record = flows.get(key);
      if (record == null) {
        record = new FlowRecord(++flowSeq, protocol, formatIpAddress(srcIp), srcPort,
            formatIpAddress(dstIp), dstPort);
        flows.put(key, record);
      }
      record.packets += 1L;
      // length is the IP total length, so byte counts include IP and transport headers.
      record.bytes += length;
      record.lastSeen = System.currentTimeMillis();
    }
  }

  public final void publishFlows() {
    ArrayList<Object> list;
    synchronized (flows) {
      // Insertion order of the LinkedHashMap lists flows in the order they were first seen.
      Iterable<FlowRecord> records = flows.values();
      list = new ArrayList<>(CollectionSizes.sizeOrDefault(records));
      for (FlowRecord record : records) {
        list.add(MapBuilder.mapOf(new KeyValue[] {
            new KeyValue("id", record.id),
            new KeyValue("protocol", record.protocol),
            new KeyValue("srcIp", record.srcIp),
            new KeyValue("srcPort", record.srcPort),
            new KeyValue("dstIp", record.dstIp),
            new KeyValue("dstPort", record.dstPort),
            new KeyValue("bytes", record.bytes),
            new KeyValue("packets", record.packets),
            new KeyValue("firstSeen", record.firstSeen),
            new KeyValue("lastSeen", record.lastSeen),
            new KeyValue("hostname", ipHostnames.get(record.dstIp))
        }));
      }
    }
    Map map = MapBuilder.mapOf(new KeyValue[] {
        new KeyValue("running", running),
        new KeyValue("flows", list)
    });
    // Posted to the main looper, so the snapshot is delivered on the UI thread.
    mainHandler.post(new FlowsPostTask(1, map));
  }

  // ------------------- 包处理 -------------------

  public final void handlePacket(byte[] pkt, int len) {
    // 20 bytes is the smallest IPv4 header.
    if (len < 20) return;
    int version = (pkt[0] >>> 4) & 0xF;
    if (version != 4) return; // 仅处理 IPv4
    // IHL counts 32-bit words; a first byte of 0x45 gives 5 × 4 = 20 bytes.
    int ipHdrLen = (pkt[0] & 0xF) * 4;
    if (ipHdrLen < 20 || ipHdrLen > len) return;
    int totalLen = readShort(pkt, 2);
    // Bytes past the header's total length are ignored.
    if (totalLen < ipHdrLen || totalLen > len) return;
    int protocol = pkt[9] & 0xFF;
    int srcIp = readInt(pkt, 12);
    int dstIp = readInt(pkt, 16);

    switch (protocol) {
      case 6: // TCP
        if (totalLen < ipHdrLen + 20) return;
        int tcpSrc = readShort(pkt, ipHdrLen);
        int tcpDst = readShort(pkt, ipHdrLen + 2);
        long seq = readUnsignedInt(pkt, ipHdrLen + 4);
        long ackSeq = readUnsignedInt(pkt, ipHdrLen + 8);
        // Data offset is the top nibble times 4; a byte of 0x80 gives a 32-byte header with
        // options.
        int doff = ((pkt[ipHdrLen + 12] >>> 4) & 0xF) * 4;
        if (doff < 20 || ipHdrLen + doff > totalLen) return;
        int tcpFlags = pkt[ipHdrLen + 13] & 0xFF;
        int payloadLen = totalLen - (ipHdrLen + doff);
        recordFlow("TCP", srcIp, tcpSrc, dstIp, tcpDst, totalLen);
        // Same key format as UDP: source port, destination address and port, without the source
        // address.
        String tcpKey = tcpSrc + ">" + dstIp + ":" + tcpDst;
        // Only a bare SYN opens a session; a SYN that also carries ACK takes the other branch.
        if ((tcpFlags & 0x02) != 0 /*SYN*/ && (tcpFlags & 0x10) == 0 /*ACK*/) {
          TcpSession existing = tcpSessions.get(tcpKey);
          if (existing != null) {
            // 客户端重传同样 SYN：仅在会话未真正连接完成前重发 SYN-ACK
            if (!existing.connected && !existing.closed) {
              synchronized (existing.lock) {
                // nextSeq was already advanced past our SYN, so nextSeq − 1 resends the original
                // SYN-ACK; a nextSeq of 0 wraps to 0xFFFFFFFF.
                TcpSession.send(existing, existing.nextSeq - 1L & 0xFFFFFFFFL,
                    existing.expectedSeq, 0x12);
              }
            }
            return;
          }
          TcpSession session =
              new TcpSession(this, tcpKey, srcIp, tcpSrc, dstIp, tcpDst, seq);
          tcpSessions.put(tcpKey, session);
          synchronized (session.lock) {
            // 立刻回 SYN-ACK
            TcpSession.send(session, session.nextSeq, session.expectedSeq, 0x12);
            // Our SYN consumes one sequence number.
            session.nextSeq = session.nextSeq + 1L & 0xFFFFFFFFL;
          }
          executor.execute(new TcpTask(2, this, session));
        } else {
          // 非 SYN 段：未知会话 → RST
          TcpSession session = tcpSessions.get(tcpKey);
          if (session == null) {
            byte[] rst;
            if ((tcpFlags & 0x10) != 0) { // 请求里带 ACK → RST 序号=ack
              // For a segment carrying ACK, the reset takes its sequence number from that ack
              // value, flag 0x04.
              rst = buildTcpPacket(dstIp, tcpDst, srcIp, tcpSrc, ackSeq, 0, 0x04, null, 0);
            } else { // 无 ACK → RST-ACK，ack=seq+payload（SYN/FIN 占 1）
              // Without ACK, SYN or FIN counts one extra. For example, seq 1000 with 10 bytes and
              // FIN gives ack 1011, sent with RST+ACK (0x14).
              long next = seq + (payloadLen + (((tcpFlags & 0x03) != 0) ? 1 : 0));
              rst = buildTcpPacket(dstIp, tcpDst, srcIp, tcpSrc, 0, next & 0xFFFFFFFFL, 0x14, null, 0);
            }
            writeToTun(rst);
            return;
          }
          // Segments for a closed session that is still in the map are dropped silently.
          if (session.closed) return;
          session.lastActivity = System.currentTimeMillis();
          if ((tcpFlags & 0x04) != 0) {
            session.close();
            return;
          }
          // ACK 到达 → 三次握手完成
          if ((tcpFlags & 0x10) != 0 && !session.connected) {
            long expAck = session.nextSeq;
            // The handshake counts as complete only when the peer acknowledges exactly our SYN-ACK
            // plus one.
            if (ackSeq == expAck) session.connected = true;
          }
          boolean written = false;
          // 数据段：payloadLen>0 且 seq == expectedSeq → 写入真实流；乱序段丢弃
          if (payloadLen > 0) {
            // Out-of-order or repeated data is not written and expectedSeq stays put, so the peer
            // has to send it again.
            if (session.connected && seq == session.expectedSeq) {
              // Fast path without a lock once the outbound channel exists; otherwise the check is
              // repeated under the session monitor.
              SocketChannel channel = session.channel;
              if (channel != null) {
                try {
                  ByteBuffer pb = ByteBuffer.wrap(pkt, ipHdrLen + doff, payloadLen);
                  while (pb.hasRemaining()) channel.write(pb);
                  written = true;
                } catch (Exception e) {
                  session.close();
                }
              } else {
                synchronized (session) {
                  SocketChannel current = session.channel;
                  if (current != null) {
                    try {
                      ByteBuffer pb = ByteBuffer.wrap(pkt, ipHdrLen + doff, payloadLen);
                      while (pb.hasRemaining()) current.write(pb);
                      written = true;
                    } catch (Exception e) {
                      session.close();
                    }
                  } else if (session.pendingBytes + payloadLen <= MAX_BUFFERED_BYTES) {
                    // 真实连接尚未建立：入缓冲
                    int end = ipHdrLen + doff + payloadLen;
                    Checks.checkCopyRange(end, pkt.length);
                    session.pendingData.add(Arrays.copyOfRange(pkt, ipHdrLen + doff, end));
                    session.pendingBytes += payloadLen;
                    written = true;
                  }
                }
              }
              // Advances modulo 2^32; 0xFFFFFFF0 plus 32 bytes gives 0x10.
              if (written) session.expectedSeq = session.expectedSeq + payloadLen & 0xFFFFFFFFL;
            }
            // Runs after every data segment, whether or not it was accepted.
            session.flush();
          }
          if ((tcpFlags & 0x01) != 0) { // FIN：能接 FIN 的前提是之前的数据段到头
            long expFin = session.expectedSeq;
            long finAck = seq + payloadLen;
            // FIN is accepted only directly after all data taken so far. With seq 500, 100 bytes
            // and expected 600, it is accepted and expected becomes 601.
            if ((finAck & 0xFFFFFFFFL) == expFin) {
              session.expectedSeq = expFin + 1L & 0xFFFFFFFFL; // FIN 占 1
              session.flush();
              // 半关闭：通知真实目的，我们不再写
              try {
                SocketChannel channel = session.channel;
                if (channel != null) {
                  Socket socket = channel.socket();
                  // Half-closes the outbound socket, so the destination sees end of stream while
                  // replies can still be read.
                  if (socket != null) socket.shutdownOutput();
                }
              } catch (Exception e2) {
              }
              // 若远端也已结束，直接关闭
              if (session.remoteFinished) session.close();
            } else {
              session.flush();
            }
          }
        }
        break;

      case 17: // UDP
        // The UDP header takes 8 bytes.
        if (totalLen < ipHdrLen + 8) return;
        int udpSrc = readShort(pkt, ipHdrLen);
        int udpDst = readShort(pkt, ipHdrLen + 2);
        // Payload length is taken from the IP total length; the UDP header's length field is not
        // read.
        int udpLen = totalLen - (ipHdrLen + 8);
        if (udpLen < 0) return;
        // Port 53 on either side labels the flow DNS.
        String proto = (udpSrc == 53 || udpDst == 53) ? "DNS" : "UDP";
        recordFlow(proto, srcIp, udpSrc, dstIp, udpDst, totalLen);
        String key = udpSrc + ">" + dstIp + ":" + udpDst;
        // Refreshed on every datagram, even before a channel exists, so idle cleanup also covers
        // keys whose open failed.
        udpLastActive.put(key, System.currentTimeMillis());
        DatagramChannel dc = udpChannels.get(key);
        if (dc == null) {
          try {
            // 注意顺序：socket() → protect() → connect()
            dc = DatagramChannel.open();
            // Protecting before connect lets this socket's traffic bypass the VPN instead of
            // looping back into the tun.
            protect(dc.socket());
            dc.connect(new InetSocketAddress(formatIpAddress(dstIp), udpDst));
            udpChannels.put(key, dc);
            udpLastActive.put(key, System.currentTimeMillis());
            // 为新通道启动接收任务
            executor.execute(new UdpReceiveTask(this, key, dc, dstIp, udpDst, udpSrc));
          } catch (Exception e) {
            try {
              if (dc != null) dc.close();
            } catch (Exception e2) {
            }
            // The payload is dropped after a failed open; the next datagram on this key tries
            // again.
            dc = null;
          }
        }
        // An empty datagram opens the channel but sends nothing.
        if (dc != null && udpLen > 0) {
          try {
            dc.write(ByteBuffer.wrap(pkt, ipHdrLen + 8, udpLen));
          } catch (Exception e) {
            // 出口 socket 坏了 → 回收，等下个包重建或 idle 清理
            udpChannels.remove(key, dc);
            try {
              dc.close();
            } catch (Exception e2) {
            }
          }
        }
        break;

      case 1: // ICMP → 只记流
        // ICMP is counted with ports 0 and is not relayed.
        recordFlow("ICMP", srcIp, 0, dstIp, 0, totalLen);
        break;
    }
  }

  // ------------------- 回写 + IP 包打包 -------------------

  // 回写 tun，写失败时忽略
  public final void writeToTun(byte[] packet) {
    synchronized (writeLock) {
      try {
        FileOutputStream out = tunOutput;
        // After teardown the stream is null and the packet is dropped.
        if (out != null) out.write(packet);
      } catch (Exception e) {
      }
    }
  }

  /** 构造 IPv4+TCP 包（20 字节 TCP 头，无选项）。 */
  public final byte[] buildTcpPacket(int srcIp, int srcPort, int dstIp, int dstPort,
      long seq, long ack, int flags, byte[] payload, int payloadLen) {
    // 20-byte IP header plus 20-byte TCP header, followed by the payload.
    int totalLen = payloadLen + 40;
    byte[] pkt = new byte[totalLen];
    fillIpHeader(srcIp, dstIp, 6, totalLen, pkt);
    writeShort(pkt, 20, srcPort);
    writeShort(pkt, 22, dstPort);
    writeInt(pkt, 24, (int) (seq & 0xFFFFFFFFL));
    writeInt(pkt, 28, (int) (ack & 0xFFFFFFFFL));
    pkt[32] = 0x50; // data offset=5(20B)
    pkt[33] = (byte) flags;
    // Always advertises a 65535-byte window.
    writeShort(pkt, 34, 0xFFFF); // 窗口
    if (payload != null && payloadLen > 0) {
      System.arraycopy(payload, 0, pkt, 40, payloadLen);
    }
    // The checksum field is still zero in the fresh array while the sum is taken, which the
    // computation relies on.
    writeShort(pkt, 36, tcpUdpChecksum(srcIp, dstIp, 6, 20 + payloadLen, pkt));
    return pkt;
  }

  /** 构造发往 VPN_ADDRESS 的 IPv4+UDP 包 */
  public final byte[] buildUdpPacket(
      int srcIp, int srcPort, int dstPort, int payloadLen, byte[] payload) {
    int totalLen = 20 + 8 + payloadLen;
    byte[] pkt = new byte[totalLen];
    // The destination is always the local VPN address, so these packets are only replies.
    fillIpHeader(srcIp, VPN_ADDRESS_IPV4, 17, totalLen, pkt);
    // UDP 头
    writeShort(pkt, 20, srcPort);
    writeShort(pkt, 22, dstPort);
    writeShort(pkt, 24, 8 + payloadLen);
    // payload must be non-null and hold at least payloadLen bytes starting at index 0.
    System.arraycopy(payload, 0, pkt, 28, payloadLen);
    // UDP checksum（伪首部 + 整段 UDP 包）
    int cs = tcpUdpChecksum(srcIp, VPN_ADDRESS_IPV4, 17, 8 + payloadLen, pkt);
    // In UDP a checksum of 0 means none, so a computed 0 is sent as its equivalent 0xFFFF.
    writeShort(pkt, 26, cs == 0 ? 0xFFFF : cs);
    return pkt;
  }

  private static final int VPN_ADDRESS_IPV4 = 0x0A000801; // 10.0.8.1，即 VPN_ADDRESS

  /** 填充 IPv4 头并计算头部校验和 */
  public final void fillIpHeader(int srcIp, int dstIp, int protocol, int totalLen, byte[] out) {
    out[0] = 0x45; // version=4, ihl=5(20B)
    out[1] = 0;
    writeShort(out, 2, totalLen);
    // The checksum bytes 10–11 must be zero before summing; both builders pass new arrays, which
    // start zeroed.
    writeShort(out, 4, ipIdCounter.getAndIncrement() & 0xFFFF);
    writeShort(out, 6, 0x4000); // DF, frag=0
    out[8] = 64; // TTL
    out[9] = (byte) protocol;
    writeInt(out, 12, srcIp);
    writeInt(out, 16, dstIp);
    // IP header checksum（只对 IP header 20 byte）
    int sum = 0;
    // Sums the ten 16-bit words of the header.
    for (int i = 0; i + 1 < 20; i += 2) sum += readShort(out, i);
    while ((sum >>> 16) != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
    writeShort(out, 10, ~sum & 0xFFFF);
  }

  /** TCP/UDP 校验和：IPv4 伪首部 + 从偏移 20 起的 segmentLen 字节 */
  public static int tcpUdpChecksum(
      int srcIp, int dstIp, int proto, int segmentLen, byte[] pkt) {
    // A long accumulator keeps the sum of many words from overflowing before folding.
    long sum = 0;
    sum += (srcIp >>> 16) & 0xFFFF;
    sum += srcIp & 0xFFFF;
    sum += (dstIp >>> 16) & 0xFFFF;
    sum += dstIp & 0xFFFF;
    // Protocol and segment length complete the pseudo-header.
    sum += proto;
    sum += segmentLen;
    // Assumes a 20-byte IP header, so the segment starts at offset 20. segmentLen is the whole
    // segment length, its header included.
    int off = 20;
    int end = off + segmentLen;
    while (off + 1 < end) {
      sum += readShort(pkt, off);
      off += 2;
    }
    // A trailing odd byte is the high half of a word; a last byte 0x41 adds 0x4100.
    if (off < end) sum += (pkt[off] & 0xFF) << 8; // 奇数长度补零
    while ((sum >>> 16) != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
    return ~(int) sum & 0xFFFF;
  }

  // ------------------- DNS 解析 -------------------

  /**
   * 解析 DNS 响应，把 A 记录（IPv4）的地址映射到首个问题域名，存入 ipHostnames；
   * 解析失败时直接返回。
   */
  public final void parseDnsResponse(byte[] pkt, int len) {
    // 头：ID(2) flags(2) QDCOUNT(2) ANCOUNT(2) NSCOUNT(2) ARCOUNT(2)
    if (len < 12) return;
    // pkt must start at the DNS header, not at the IP header.
    int flags = readShort(pkt, 2);
    // QR=1（响应），RCODE=0（无错误）才解析
    if ((flags & 0x8000) == 0 || (flags & 0xF) != 0) return;
    int qdcount = readShort(pkt, 4);
    int ancount = readShort(pkt, 6);
    if (qdcount == 0 || ancount == 0) return;

    int off = 12;
    // QDSECTION：每项 qname 可变长
    String qname = null;
    for (int i = 0; i < qdcount; i++) {
      KeyValue kv = parseDnsName(pkt, off, len);
      if (kv == null) return;
      String name = (String) kv.key;
      int nameEnd = ((Number) kv.value).intValue();
      // Only the first question's name is kept. Every A record in the answers, including those
      // reached through CNAME chains, is mapped to it.
      if (qname == null) qname = name;
      off = nameEnd + 4; //  qtype(2) + qclass(2)
      if (off > len) return;
    }
    if (qname == null) return;

    // ANSECTION
    for (int i = 0; i < ancount; i++) {
      // 名字：可能是指针（以 0xC0 开头）或完整字串
      KeyValue kv = parseDnsName(pkt, off, len);
      if (kv == null) return;
      int nameEnd = ((Number) kv.value).intValue();
      off = nameEnd;
      // 类型/类/TTL/rdlen 共 10 字节
      if (off + 10 > len) return;
      int type = readShort(pkt, off);
      off += 8; // type(2) class(2) ttl(4)
      int rdlen = readShort(pkt, off);
      off += 2;
      if (off + rdlen > len) return;
      // Type 1 with 4 bytes of data is an IPv4 address; other records are skipped by their rdlen.
      if (type == 1 && rdlen == 4) {
        // A
        String ip = formatIpAddress(readInt(pkt, off));
        // A later answer for the same address replaces the earlier name.
        ipHostnames.put(ip, qname); // 用 DNS 问题域名反填
      }
      off += rdlen;
    }
  }

  /**
   * DNS 名字解析，支持 0xC0 指针，返回 (域名, 下续偏移)。
   */
  public static KeyValue parseDnsName(byte[] pkt, int off, int len) {
    StringBuilder sb = new StringBuilder();
    // Stays -1 until the first pointer is met; the name's end in place is then two bytes past that
    // pointer, not where the jumps lead.
    int jumpSaveOff = -1;
    int depth = 0;
    while (true) {
      if (off >= len) return null;
      int b = pkt[off] & 0xFF;
      if (b == 0) {
        off += 1;
        break;
      }
      int type = b & 0xC0;
      if (type == 0xC0) {
        // 指针：两字节，后 14 位 = 绝对偏移
        if (off + 1 >= len) return null;
        // The low 14 bits are an offset from the message start; C0 0C points to 12, the first
        // question.
        int ptr = ((b & 0x3F) << 8) | (pkt[off + 1] & 0xFF);
        if (jumpSaveOff < 0) jumpSaveOff = off + 2;
        off = ptr;
        // Limits jumps to 16, so a pointer loop returns null instead of spinning.
        if (++depth > 16) return null; // 防环
        continue;
      }
      // Label types 0x40 and 0x80 are not supported and fail the parse.
      if (type != 0) return null;
      off += 1;
      int fieldLen = b;
      if (off + fieldLen > len) return null;
      if (sb.length() > 0) sb.append('.');
      // 保留可打印字符，其余替换为 '.'
      for (int i = 0; i < fieldLen; i++) {
        int bb = pkt[off + i] & 0xFF;
        char c = (bb >= 0x20 && bb < 0x7F) ? (char) bb : '.';
        sb.append(c);
      }
      off += fieldLen;
    }
    // An empty name, the root, yields an empty string.
    return new KeyValue(sb.toString(), (jumpSaveOff >= 0) ? jumpSaveOff : off);
  }

  // ------------------- 包解析工具 -------------------

  public static String formatIpAddress(int ip) {
    return ((ip >>> 24) & 0xFF)
        + "."
        + ((ip >>> 16) & 0xFF)
        + "."
        + ((ip >>> 8) & 0xFF)
        + "."
        + (ip & 0xFF);
  }

  /**
   * Big-endian unsigned value from 0 to 65535.
   */
  public static int readShort(byte[] b, int off) {
    return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
  }

  /**
   * Returned as a long, so values of 0x80000000 and above stay positive when compared with masked
   * sequence numbers.
   */
  public static long readUnsignedInt(byte[] b, int off) {
    return ((long) (b[off] & 0xFF) << 24)
        | ((long) (b[off + 1] & 0xFF) << 16)
        | ((long) (b[off + 2] & 0xFF) << 8)
        | (b[off + 3] & 0xFF);
  }

  public static int readInt(byte[] b, int off) {
    return ((b[off] & 0xFF) << 24)
        | ((b[off + 1] & 0xFF) << 16)
        | ((b[off + 2] & 0xFF) << 8)
        | (b[off + 3] & 0xFF);
  }

  /**
   * Keeps only the low 16 bits of v.
   */
  public static void writeShort(byte[] b, int off, int v) {
    b[off] = (byte) (v >>> 8);
    b[off + 1] = (byte) v;
  }

  public static void writeInt(byte[] b, int off, int v) {
    b[off] = (byte) (v >>> 24);
    b[off + 1] = (byte) (v >>> 16);
    b[off + 2] = (byte) (v >>> 8);
    b[off + 3] = (byte) v;
  }
}
