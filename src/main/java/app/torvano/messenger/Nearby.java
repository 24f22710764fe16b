/*
 * Links phones over Bluetooth LE, with each device acting as both a GATT server and a client.
 * start() opens a GATT server with one writable INBOX characteristic, advertises the local tag,
 * and scans for other devices' adverts. Scan results become "seen" events, and a repeating sweep
 * turns silence into "lost" events. Outgoing messages queue as Jobs and run one at a time:
 * connect, try a larger MTU, discover services, then write frames in order. Incoming frames
 * collect in Partials until every part has arrived. All Binder callbacks post to the main-looper
 * handler, so the maps, queue and current job are touched only there.
 */
package app.torvano.messenger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/* Phone-to-phone messaging over Bluetooth LE. This class speaks only bytes:
   it advertises the local 8-byte tag in service data, reports the tags it
   hears while scanning, and sends one queued byte array at a time by GATT
   writes to INBOX.

   An optional 8-byte key id is carried as manufacturer data in the scan
   response.

   Wire format on INBOX (big-endian u16 × 3, then payload):
   msgId | chunk | total. Chunks are sized to the negotiated MTU. */
class Nearby {
  /**
   * Called once per send() with ok=true and an empty reason, or ok=false and a short reason such
   * as "off", "size", "connect", "write", "disconnected", "timeout" or "stopped".
   */
  interface Done { void done(boolean ok, String why); }

  static final UUID SERVICE = UUID.fromString("7a1c0de5-9c3b-4f2e-8d6a-50c7ca4e0001");
  static final UUID INBOX   = UUID.fromString("7a1c0de5-9c3b-4f2e-8d6a-50c7ca4e0002");
  /**
   * Manufacturer id under which the optional key id goes into the scan response; seen() reads it
   * back with the same id.
   */
  static final int PUBLIC_ID = 0xffff;

  /**
   * Upper bound in bytes, checked both in send() and after reassembly in piece().
   */
  private static final int MAX_MESSAGE = 65536;
  /**
   * Frame header size: three big-endian u16 values for message id, part index and part count.
   */
  private static final int HEADER = 6;
  /**
   * A peer is reported lost after 30 s without adverts; the sweep runs every 10 s, so the report
   * comes 30 to 40 s after the last advert.
   */
  private static final long LOST_MS = 30000;
  /**
   * Repeated adverts from the same peer with unchanged data produce at most one "seen" event per 5
   * s.
   */
  private static final long SEEN_EVERY_MS = 5000;
  /**
   * Covers a whole job, from connecting to the last write acknowledgement.
   */
  private static final long SEND_TIMEOUT_MS = 25000;

  private final Bridge bridge;
  private final Context ctx;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private BluetoothAdapter adapter;
  private BluetoothGattServer server;
  private BluetoothLeAdvertiser advertiser;
  private BluetoothLeScanner scanner;
  private boolean running;

  /**
   * Keyed by device address; holds the time of the last advert heard.
   */
  private final Map<String, Long> lastSeen = new HashMap<>();
  /**
   * Holds tag plus key-id hex per address, so seen() can tell when a peer's advertised data
   * changes.
   */
  private final Map<String, String> tagOf = new HashMap<>();
  /**
   * Keyed by device address; holds the time of the last "seen" event, which the throttle counts
   * from.
   */
  private final Map<String, Long> seenAt = new HashMap<>();
  /**
   * Keyed by "address#msgId", so frames from different senders or messages never mix.
   */
  private final Map<String, Partial> partials = new HashMap<>();

  /**
   * got counts distinct filled slots in parts; at is the time of the latest frame, which the sweep
   * uses to drop stalled messages after 60 s.
   */
  private static class Partial {
    int got; byte[][] parts; long at;
  }
  /**
   * frames is built once the MTU is known, next indexes the frame in flight, and timeout is kept
   * so finish() can cancel it.
   */
  private static class Job {
    String addr; byte[] data; List<byte[]> frames; int next;
    Done cb; BluetoothGatt gatt; BluetoothGattCharacteristic ch; Runnable timeout;
  }

  /**
   * At most one job is active, held in current; null means idle, and nextJob() runs when a job
   * finishes.
   */
  private final ArrayDeque<Job> queue = new ArrayDeque<>();
  private Job current;
  /**
   * Starts at a random value so message ids differ across restarts; frames() advances it by one
   * per framing, wrapping at 16 bits.
   */
  private int seq = (int) (Math.random() * 60000.0);

  Nearby(Bridge b) { this.bridge = b; this.ctx = b.ctx; }

  String start(String id) { return start(id, ""); }
  /**
   * Returns "on", "bt-off", "noperm" or "unsupported". Both ids must be exactly 16 lowercase hex
   * digits. A malformed key id is dropped rather than rejected, so advertising then goes ahead
   * without a scan response.
   */
  String start(String id, String idKey) {
    BluetoothManager bm = ctx.getSystemService(BluetoothManager.class);
    adapter = bm == null ? null : bm.getAdapter();
    if (adapter == null) return "unsupported";
    if (!adapter.isEnabled()) return "bt-off";
    byte[] tag = hex(id);
    if (tag == null || tag.length != 8) return "unsupported";
    byte[] keyTag = idKey == null || idKey.isEmpty() ? null : hex(idKey);
    if (keyTag != null && keyTag.length != 8) keyTag = null;
    // Tears down any earlier session first: previous peers get "lost" events and pending sends
    // fail with "stopped".
    stop();
    try {
      server = bm.openGattServer(ctx, serverCb);
      if (server == null) return "unsupported";
      BluetoothGattService svc = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
      svc.addCharacteristic(new BluetoothGattCharacteristic(
        INBOX,
        BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE));
      server.addService(svc);

      advertiser = adapter.getBluetoothLeAdvertiser();
      if (advertiser == null) { stop(); return "unsupported"; }
      AdvertiseSettings settings = new AdvertiseSettings.Builder()
        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
        .setConnectable(true).setTimeout(0).build();
      AdvertiseData data = new AdvertiseData.Builder().setIncludeDeviceName(false)
        .setIncludeTxPowerLevel(false)
        .addServiceData(new ParcelUuid(SERVICE), tag).build();
      // The key id travels in the scan response beside the service-data advert.
      if (keyTag != null) advertiser.startAdvertising(settings, data,
        new AdvertiseData.Builder().setIncludeDeviceName(false)
          .addManufacturerData(PUBLIC_ID, keyTag).build(),
        advertiseCb);
      else advertiser.startAdvertising(settings, data, advertiseCb);

      scanner = adapter.getBluetoothLeScanner();
      if (scanner == null) { stop(); return "unsupported"; }
      // Only adverts carrying service data under SERVICE pass the filter; seen() still requires
      // exactly 8 bytes.
      List<ScanFilter> filters = new ArrayList<>();
      filters.add(new ScanFilter.Builder()
        .setServiceData(new ParcelUuid(SERVICE), new byte[0]).build());
      scanner.startScan(filters,
        new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build(),
        scanCb);
      running = true;
      // First sweep runs after 10 s and reschedules itself while running stays true.
      handler.postDelayed(sweep, 10000);
      return "on";
    } catch (SecurityException e) {
      stop();
      return "noperm";
    } catch (Exception e) {
      stop();
      return "unsupported";
    }
  }

  /**
   * adapter is kept so a later start() can reuse it. Cancelling the sweep first stops it from
   * rescheduling itself.
   */
  void stop() {
    running = false;
    handler.removeCallbacks(sweep);
    try { if (scanner != null) scanner.stopScan(scanCb); } catch (Exception ignored) {}
    try { if (advertiser != null) advertiser.stopAdvertising(advertiseCb); } catch (Exception ignored) {}
    try { if (server != null) server.close(); } catch (Exception ignored) {}
    scanner = null; advertiser = null; server = null;
    // Iterates over a copy so event() emits for every known peer before the maps are cleared.
    for (String addr : new ArrayList<>(lastSeen.keySet())) event("lost", addr, null);
    lastSeen.clear(); tagOf.clear(); seenAt.clear(); partials.clear();
    while (!queue.isEmpty()) queue.poll().cb.done(false, "stopped");
    if (current != null) finish(current, false, "stopped");
  }
  boolean running() { return running; }

  private final Runnable sweep = new Runnable() {
    public void run() {
      long now = System.currentTimeMillis();
      for (Iterator<Map.Entry<String, Long>> it = lastSeen.entrySet().iterator(); it.hasNext();) {
        Map.Entry<String, Long> e = it.next();
        // Drops tagOf along with lastSeen, so a peer that returns later counts as new and is
        // reported at once.
        if (now - e.getValue() > LOST_MS) {
          it.remove(); tagOf.remove(e.getKey()); seenAt.remove(e.getKey());
          event("lost", e.getKey(), null);
        }
      }
      // Discards partial messages with no new frame for 60 s.
      for (Iterator<Map.Entry<String, Partial>> it = partials.entrySet().iterator(); it.hasNext();)
        if (now - it.next().getValue().at > 60000) it.remove();
      if (running) handler.postDelayed(this, 10000);
    }
  };

  private final AdvertiseCallback advertiseCb = new AdvertiseCallback() {
    public void onStartFailure(int code) {
      handler.post(() -> event("error", "", "advertise " + code));
    }
  };

  /**
   * Scan callbacks arrive off the main thread and are posted to the handler, so seen() runs on the
   * same thread as everything else.
   */
  private final ScanCallback scanCb = new ScanCallback() {
    public void onScanResult(int t, ScanResult r) { handler.post(() -> seen(r)); }
    public void onBatchScanResults(List<ScanResult> rs) {
      handler.post(() -> { for (ScanResult r : rs) seen(r); });
    }
    public void onScanFailed(int code) {
      handler.post(() -> event("error", "", "scan " + code));
    }
  };

  /**
   * Ignores results that arrive after stop() but were already posted.
   */
  private void seen(ScanResult r) {
    if (!running || r == null || r.getDevice() == null) return;
    ScanRecord sr = r.getScanRecord();
    byte[] data = sr == null ? null : sr.getServiceData(new ParcelUuid(SERVICE));
    if (data == null || data.length != 8) return;
    byte[] keyData = sr.getManufacturerSpecificData(PUBLIC_ID);
    String addr = r.getDevice().getAddress();
    String key = keyData == null || keyData.length != 8 ? "" : hexOf(keyData);
    String tag = hexOf(data);
    long now = System.currentTimeMillis();
    Long prev = seenAt.get(addr);
    // Tag and key id are compared as one string, so a change in either counts. A peer that starts
    // advertising a key id is reported at once.
    boolean changed = !(tag + key).equals(tagOf.get(addr));
    lastSeen.put(addr, now); tagOf.put(addr, tag + key);
    // lastSeen is refreshed on every advert, but the event is throttled. For example, adverts at
    // 0, 2 and 6 s emit at 0 and 6 s only.
    if (prev == null || changed || now - prev > SEEN_EVERY_MS) {
      seenAt.put(addr, now);
      try {
        JSONObject o = new JSONObject();
        o.put("t", "seen"); o.put("addr", addr); o.put("tag", tag);
        o.put("rssi", r.getRssi());
        if (!key.isEmpty()) o.put("pub", key);
        bridge.emit("nearby", o.toString());
      } catch (Exception ignored) {}
    }
  }

  /**
   * Each write request carries one whole frame.
   */
  private final BluetoothGattServerCallback serverCb = new BluetoothGattServerCallback() {
    public void onCharacteristicWriteRequest(final BluetoothDevice dev, final int req,
        BluetoothGattCharacteristic ch, boolean prepared, boolean needsResponse,
        int offset, final byte[] value) {
      // Rejects prepared (long) writes, non-zero offsets, other characteristics, and values with
      // no bytes beyond the header. A failure response lets the sender's onCharacteristicWrite see
      // a non-success status.
      final boolean ok = !prepared && offset == 0 && ch != null && INBOX.equals(ch.getUuid())
        && value != null && value.length > HEADER;
      try {
        if (needsResponse && server != null)
          server.sendResponse(dev, req, ok ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, 0, null);
      } catch (SecurityException ignored) {}
      if (!ok) return;
      final String addr = dev.getAddress();
      // Copied so the posted task keeps its own bytes.
      final byte[] chunk = value.clone();
      handler.post(() -> piece(addr, chunk));
    }
  };

  /**
   * Reads a big-endian unsigned 16-bit value at offset o.
   */
  private int u16(byte[] b, int o) { return ((b[o] & 255) << 8) | (b[o + 1] & 255); }

  /**
   * Stores one frame and emits a "recv" event with Base64 data once all parts are present. A
   * duplicate part is ignored because got counts only slots filled for the first time.
   */
  private void piece(String addr, byte[] c) {
    int id = u16(c, 0), part = u16(c, 2), total = u16(c, 4);
    // Caps the declared size using this frame's body length. For example, 14-byte bodies allow at
    // most 9362 parts, since 9363 × 14 = 131082 exceeds 131072.
    if (total == 0 || part >= total || (long) total * (c.length - HEADER) > 131072L) return;
    String key = addr + "#" + id;
    Partial p = partials.get(key);
    // A part count that differs from the stored one starts the message over, discarding the frames
    // collected so far.
    if (p == null || p.parts.length != total) {
      // A sender has one message in flight at a time, so a new id drops that sender's older ones.
      if (p == null) partials.keySet().removeIf(k -> k.startsWith(addr + "#"));
      p = new Partial(); p.parts = new byte[total][]; partials.put(key, p);
    }
    p.at = System.currentTimeMillis();
    if (p.parts[part] == null) {
      p.parts[part] = Arrays.copyOfRange(c, HEADER, c.length);
      p.got++;
    }
    if (p.got < total) return;
    partials.remove(key);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] b : p.parts) out.write(b, 0, b.length);
    // A message over MAX_MESSAGE after reassembly is dropped silently, with no event.
    if (out.size() > MAX_MESSAGE) return;
    event("recv", addr, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
  }

  /**
   * Fails at once when not running or the message is empty or too large; otherwise queues the job
   * and starts it if nothing is active.
   */
  void send(String addr, byte[] msg, Done cb) {
    if (!running || adapter == null) { cb.done(false, "off"); return; }
    if (msg == null || msg.length == 0 || msg.length > MAX_MESSAGE) { cb.done(false, "size"); return; }
    Job j = new Job(); j.addr = addr; j.data = msg; j.cb = cb;
    queue.add(j);
    if (current == null) nextJob();
  }

  private void nextJob() {
    final Job j = queue.poll();
    current = j;
    if (j == null) return;
    // Marks the job failed if it has not finished within SEND_TIMEOUT_MS; finish() ignores this if
    // the job already ended.
    j.timeout = () -> finish(j, false, "timeout");
    handler.postDelayed(j.timeout, SEND_TIMEOUT_MS);
    try {
      j.gatt = adapter.getRemoteDevice(j.addr)
        .connectGatt(ctx, false, clientCb(j), BluetoothDevice.TRANSPORT_LE);
      if (j.gatt == null) finish(j, false, "connect");
    } catch (Exception e) { finish(j, false, "connect"); }
  }

  /**
   * Each job gets its own callback. Every handler returns early when the job is no longer current,
   * so late events from a closed link are ignored.
   */
  private BluetoothGattCallback clientCb(final Job job) {
    return new BluetoothGattCallback() {
      public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
        handler.post(() -> {
          if (job != current) return;
          try {
            if (state == BluetoothProfile.STATE_CONNECTED) {
              // When the MTU request cannot be issued, discovery starts directly, and
              // onServicesDiscovered falls back to 20-byte frames.
              if (!g.requestMtu(517)) g.discoverServices();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
              finish(job, false, "disconnected");
            }
          } catch (SecurityException e) { finish(job, false, "noperm"); }
        });
      }
      public void onMtuChanged(BluetoothGatt g, final int mtu, int status) {
        handler.post(() -> {
          if (job != current) return;
          // Subtracts the 3-byte ATT write overhead. A granted MTU of 517 gives 514-byte frames; a
          // failed request gives 20.
          int payload = Math.max(23, status == BluetoothGatt.GATT_SUCCESS ? mtu : 23) - 3;
          job.frames = frames(job.data, payload);
          try { g.discoverServices(); }
          catch (SecurityException e) { finish(job, false, "noperm"); }
        });
      }
      public void onServicesDiscovered(BluetoothGatt g, int status) {
        handler.post(() -> {
          if (job != current) return;
          BluetoothGattService svc = g.getService(SERVICE);
          job.ch = svc == null ? null : svc.getCharacteristic(INBOX);
          if (job.ch == null) { finish(job, false, "not-torvano"); return; }
          // Covers the path where no MTU exchange happened.
          if (job.frames == null) job.frames = frames(job.data, 20);
          job.next = 0;
          writeNext(job);
        });
      }
      // Frames use write-with-response, so the next frame is written only after this
      // acknowledgement; one frame is in flight at a time.
      public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
        handler.post(() -> {
          if (job != current) return;
          if (status != BluetoothGatt.GATT_SUCCESS) { finish(job, false, "write"); return; }
          job.next++;
          if (job.next >= job.frames.size()) finish(job, true, "");
          else writeNext(job);
        });
      }
    };
  }

  /**
   * A false return from writeCharacteristic means the write was not queued and no callback will
   * follow, so the job fails here.
   */
  private void writeNext(Job job) {
    try {
      job.ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
      job.ch.setValue(job.frames.get(job.next));
      if (!job.gatt.writeCharacteristic(job.ch)) finish(job, false, "write");
    } catch (SecurityException e) { finish(job, false, "noperm"); }
  }

  /**
   * Splits msg into frames of at most maxPacket bytes, all sharing one fresh id. For example, 100
   * bytes at maxPacket 20 give 14-byte bodies, 8 frames, and 2 bytes in the last one.
   */
  private List<byte[]> frames(byte[] msg, int maxPacket) {
    int body = Math.max(1, maxPacket - HEADER);
    int total = (msg.length + body - 1) / body;
    // At MTU 517 a 65536-byte message gets 508-byte bodies and 130 frames, well within the u16
    // part count.
    int id = seq = (seq + 1) & 0xffff;
    List<byte[]> out = new ArrayList<>(total);
    for (int i = 0; i < total; i++) {
      int off = i * body, len = Math.min(body, msg.length - off);
      byte[] f = new byte[HEADER + len];
      f[0] = (byte) (id >> 8); f[1] = (byte) id;
      f[2] = (byte) (i >> 8); f[3] = (byte) i;
      f[4] = (byte) (total >> 8); f[5] = (byte) total;
      System.arraycopy(msg, off, f, HEADER, len);
      out.add(f);
    }
    return out;
  }

  /**
   * Only the first call for the active job takes effect, so a timeout, a disconnect and a write
   * failure cannot report twice.
   */
  private void finish(Job job, boolean ok, String why) {
    if (job != current) return;
    current = null;
    if (job.timeout != null) handler.removeCallbacks(job.timeout);
    try { if (job.gatt != null) { job.gatt.disconnect(); job.gatt.close(); } }
    catch (Exception ignored) {}
    job.cb.done(ok, why);
    // Posted rather than called directly, so the next job starts after this callback chain has
    // unwound, unless a send() from the callback has already started one.
    handler.post(() -> { if (current == null) nextJob(); });
  }

  /**
   * The payload goes under "data" for "recv" events and under "why" for all others.
   */
  private void event(String type, String addr, String payload) {
    try {
      JSONObject o = new JSONObject();
      o.put("t", type); o.put("addr", addr);
      if (payload != null) o.put(type.equals("recv") ? "data" : "why", payload);
      bridge.emit("nearby", o.toString());
    } catch (Exception ignored) {}
  }

  static String hexOf(byte[] b) {
    StringBuilder s = new StringBuilder();
    for (byte v : b) s.append(String.format("%02x", v & 255));
    return s.toString();
  }

  /**
   * Accepts only 16 lowercase hex digits and returns null otherwise; start() relies on the length
   * check.
   */
  private static byte[] hex(String s) {
    if (s == null || !s.matches("^[0-9a-f]{16}$")) return null;
    byte[] b = new byte[8];
    for (int i = 0; i < 8; i++)
      b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
    return b;
  }
}
