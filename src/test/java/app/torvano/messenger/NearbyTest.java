package app.torvano.messenger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 6 to 9, with Robolectric's Bluetooth shadows as the radio. The app's classes are instrumented
 * so that Nearby's System.currentTimeMillis() follows the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.torvano.messenger")
public class NearbyTest {
  private static final String ID = "0123456789abcdef", TAG = "0102030405060708", KEY = "a1a2a3a4a5a6a7a8";
  private static final String PEER = "AA:BB:CC:DD:EE:01", OTHER = "AA:BB:CC:DD:EE:02";
  private Page page;
  private BluetoothAdapter adapter;

  @Before public void openTheApp() {
    page = new Page();
    adapter = page.activity.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
  }

  private String start(String id, String key) {
    page.bridge.nearbyStart(id, key);
    return Page.last(page.calls());
  }

  private static String state(String state, boolean running) {
    return "onNative(\"nearby\",{\"t\":\"state\",\"state\":\"" + state + "\",\"running\":" + running + "})";
  }

  private static String done(boolean ok, String why) {
    return "onNative(\"nearby\",{\"t\":\"done\",\"addr\":\"" + PEER + "\",\"ok\":" + ok + ",\"why\":\"" + why + "\"})";
  }

  private static byte[] bytes(String hex) { return ByteBuffer.allocate(8).putLong(Long.parseUnsignedLong(hex, 16)).array(); }

  /** One advert from addr, heard by every running scan: the tag as service data, the key id as manufacturer data. */
  private List<String> advert(String addr, String tag, String key) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] uuid = ByteBuffer.allocate(16).putLong(Nearby.SERVICE.getMostSignificantBits())
      .putLong(Nearby.SERVICE.getLeastSignificantBits()).array();
    b.write(25); b.write(0x21);
    for (int i = 15; i >= 0; i--) b.write(uuid[i]);
    b.writeBytes(bytes(tag));
    if (key != null) { b.write(11); b.write(0xff); b.write(0xff); b.write(0xff); b.writeBytes(bytes(key)); }
    ScanResult r = new ScanResult(adapter.getRemoteDevice(addr), ScanRecord.parseFromBytes(b.toByteArray()), -61, 0);
    for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) cb.onScanResult(1, r);
    return page.calls();
  }

  /**
   * Sends msg to PEER as the page does and returns the frames written to PEER's INBOX. Without an
   * MTU exchange the MTU request can't be issued, and discovery starts directly; a writeResult
   * other than 0 makes each write fail to start.
   */
  private List<byte[]> send(byte[] msg, boolean mtuExchange, int writeResult) {
    BluetoothDevice peer = adapter.getRemoteDevice(PEER);
    BluetoothGattService svc = new BluetoothGattService(Nearby.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    svc.addCharacteristic(new BluetoothGattCharacteristic(Nearby.INBOX, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
    shadowOf(peer).setGattConnectionInterceptor(g -> {
      shadowOf(g).addDiscoverableService(svc);
      shadowOf(g).setWriteCharacteristicResult(writeResult);
    });
    page.bridge.nearbySend(PEER, Base64.encodeToString(msg, Base64.NO_WRAP));
    page.calls();
    List<BluetoothGatt> gatts = shadowOf(peer).getBluetoothGatts();
    BluetoothGatt gatt = gatts.get(gatts.size() - 1);
    ShadowBluetoothGatt g = shadowOf(gatt);
    BluetoothGattCallback cb = g.getGattCallback();
    if (!mtuExchange) g.setGattCallback(null);
    cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    if (!mtuExchange) {
      page.calls();
      g.setGattCallback(cb);
      cb.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
    }
    List<byte[]> frames = new ArrayList<>();
    ShadowLooper main = shadowOf(getMainLooper());
    while (!main.isIdle()) {
      main.runOneTask();
      byte[] f = g.getLatestWrittenBytes();
      if (f != null && (frames.isEmpty() || f != frames.get(frames.size() - 1))) frames.add(f);
    }
    return frames;
  }

  /** A write request to this app's INBOX from addr. */
  private List<String> write(String addr, byte[] frame) {
    BluetoothGattServer server = ReflectionHelpers.getField(page.bridge.nearby, "server");
    shadowOf(server).notifyOnCharacteristicWriteRequest(adapter.getRemoteDevice(addr), 1,
      server.getService(Nearby.SERVICE).getCharacteristic(Nearby.INBOX), false, true, 0, frame);
    return page.calls();
  }

  private static byte[] frame(int id, int part, int total, String body) {
    return ByteBuffer.allocate(6 + body.length()).putShort((short) id).putShort((short) part).putShort((short) total)
      .put(body.getBytes()).array();
  }

  private static String recv(String addr, byte[] msg) {
    return "onNative(\"nearby\",{\"t\":\"recv\",\"addr\":\"" + addr + "\",\"data\":" + JSONObject.quote(Base64.encodeToString(msg, Base64.NO_WRAP)) + "})";
  }

  @Test public void startAnswersOnAndStopEndsIt() {
    assertEquals(state("on", true), start(ID, KEY));
    page.bridge.nearbyStop();
    assertEquals(state("off", false), Page.last(page.calls()));
    shadowOf(adapter).setEnabled(false);
    assertEquals(state("bt-off", false), start(ID, ""));
  }

  /** Android refuses the GATT server, as it does without the Bluetooth permissions. */
  @Implements(BluetoothManager.class)
  public static class WithoutPermission extends ShadowBluetoothManager {
    @Implementation protected BluetoothGattServer openGattServer(Context c, BluetoothGattServerCallback cb, int transport) {
      throw new SecurityException("Need android.permission.BLUETOOTH_CONNECT");
    }
  }

  @Config(shadows = WithoutPermission.class)
  @Test public void nopermAsksAndroidForTheBluetoothPermissions() {
    assertEquals(state("noperm", false), start(ID, ""));
    List<String> asked = Arrays.asList(shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);
    assertTrue(asked.toString(), asked.containsAll(List.of(Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)));
  }

  @Test public void startRefusesIdsThatAreNot16LowerCaseHexDigits() {
    assertEquals(state("unsupported", false), start("0123456789ABCDEF", ""));
    assertEquals(state("unsupported", false), start("0123456789abcde", ""));
    assertEquals(state("unsupported", false), start(null, ""));
    assertEquals(state("on", true), start(ID, "not-a-key"));
  }

  @Test public void peersShowAsSeenThenLostAndScanErrorsReachThePage() {
    start(ID, "");
    assertEquals(List.of("onNative(\"nearby\",{\"t\":\"seen\",\"addr\":\"" + PEER + "\",\"tag\":\"" + TAG
      + "\",\"rssi\":-61,\"pub\":\"" + KEY + "\"})"), advert(PEER, TAG, KEY));
    shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanFailed(2);
    assertEquals(List.of("onNative(\"nearby\",{\"t\":\"error\",\"addr\":\"\",\"why\":\"scan 2\"})"), page.calls());
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals(List.of(), page.calls());
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals("onNative(\"nearby\",{\"t\":\"lost\",\"addr\":\"" + PEER + "\"})", page.web.getLastEvaluatedJavascript());
  }

  @Test public void repeatedAdvertsAreSeenAtMostEvery5sUnlessTheirDataChanges() {
    start(ID, "");
    assertEquals(1, advert(PEER, TAG, null).size());
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(0, advert(PEER, TAG, null).size());
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertEquals(1, advert(PEER, TAG, null).size());
    assertEquals(1, advert(PEER, TAG, KEY).size());
    assertEquals(1, advert(OTHER, TAG, null).size());
  }

  @Test public void aMessageGoesToASeenPeerAsFramedWritesAndDoneReachesThePage() {
    start(ID, "");
    advert(PEER, TAG, null);
    List<byte[]> frames = send("hello".getBytes(), true, 0);
    assertEquals(1, frames.size());
    assertArrayEquals(new byte[] {0, 0, 0, 1, 'h', 'e', 'l', 'l', 'o'}, Arrays.copyOfRange(frames.get(0), 2, 11));
    assertEquals(done(true, ""), page.web.getLastEvaluatedJavascript());
  }

  @Test public void framesWrittenToInboxShowAsTheMessage() {
    start(ID, "");
    assertEquals(List.of(), write(OTHER, frame(7, 1, 2, "lo")));
    assertEquals(List.of(recv(OTHER, "hello".getBytes())), write(OTHER, frame(7, 0, 2, "hel")));
  }

  @Test public void aSenderHoldsOnlyItsNewestPartialMessage() {
    start(ID, "");
    for (int id = 0; id < 100; id++) write(OTHER, frame(id, 0, 2, "ab"));
    assertEquals(1, ((Map<?, ?>) ReflectionHelpers.getField(page.bridge.nearby, "partials")).size());
    assertEquals(List.of(recv(OTHER, "abcd".getBytes())), write(OTHER, frame(99, 1, 2, "cd")));
  }

  @Test public void messagesComeThroughWholeAtTheSmallAndTheLargeMtu() {
    start(ID, "");
    byte[] msg = new byte[1200];
    new Random(3).nextBytes(msg);
    for (boolean mtuExchange : new boolean[] {false, true}) {
      List<byte[]> frames = send(msg, mtuExchange, 0);
      assertEquals(mtuExchange ? 3 : 86, frames.size());
      assertEquals(mtuExchange ? 514 : 20, frames.get(0).length);
      List<String> calls = new ArrayList<>();
      for (byte[] f : frames) calls.addAll(write(OTHER, f));
      assertEquals(List.of(recv(OTHER, msg)), calls);
    }
  }

  @Test public void duplicateAndOutOfRangeFramesAreIgnored() {
    start(ID, "");
    assertEquals(List.of(), write(OTHER, frame(9, 0, 2, "ab")));
    assertEquals(List.of(), write(OTHER, frame(9, 0, 2, "ab")));
    assertEquals(List.of(), write(OTHER, frame(9, 2, 2, "zz")));
    assertEquals(List.of(), write(OTHER, frame(9, 0, 0, "zz")));
    assertEquals(List.of(), write(OTHER, frame(9, 1, 9363, "0123456789abcd")));
    assertEquals(List.of(), write(OTHER, frame(9, 1, 2, "")));
    assertEquals(List.of(recv(OTHER, "abcd".getBytes())), write(OTHER, frame(9, 1, 2, "cd")));
  }

  @Test public void sendFailsWhenOffTooLargeOnAFailedWriteAndOnTimeout() {
    page.bridge.nearbySend(PEER, "aGk=");
    assertEquals(List.of(done(false, "off")), page.calls());
    start(ID, "");
    page.bridge.nearbySend(PEER, Base64.encodeToString(new byte[65537], Base64.NO_WRAP));
    assertEquals(List.of(done(false, "size")), page.calls());

    send("hi".getBytes(), true, BluetoothGatt.GATT_FAILURE);
    assertEquals(done(false, "write"), page.web.getLastEvaluatedJavascript());

    page.bridge.nearbySend(PEER, "aGk=");
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(24));
    assertEquals(done(false, "write"), page.web.getLastEvaluatedJavascript());
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(done(false, "timeout"), page.web.getLastEvaluatedJavascript());
  }

  @Test public void aSendFromADoneCallbackRunsAndReports() {
    start(ID, "");
    List<String> why = new ArrayList<>();
    page.bridge.nearby.send(PEER, "a".getBytes(), (ok, w) -> page.bridge.nearby.send(PEER, "b".getBytes(), (ok2, w2) -> why.add(w2)));
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(51));
    assertEquals(List.of("timeout"), why);
  }
}
