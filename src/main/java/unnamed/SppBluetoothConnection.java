/*
 * Runs one Bluetooth serial-port link between two devices, either as a server that advertises a
 * service and waits for a client, or as a client that first finds server URLs through device
 * inquiry and service search. Discovery works through the DiscoveryListener callbacks:
 * startDiscovery begins an inquiry, inquiryCompleted and serviceSearchCompleted search the
 * collected devices one at a time, servicesDiscovered records URLs and names, and the listener
 * finally gets them through onSearchCompleted. startServer or connectTo then start two threads on
 * the same run method: one opens the link and reads length-prefixed packets, the other drains a
 * small stack of queued outgoing packets. Both threads share the streams, the queue index and a
 * per-link flags array, and closeConnections clears those flags to end both loops.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class SppBluetoothConnection implements Runnable, DiscoveryListener
{
  /**
   * Each instance sizes its queue slots and receive buffer from these when it is created, and
   * sendLoop copies bufferSize bytes per slot; with 128 a slot holds 8 header bytes and up to 120
   * payload bytes.
   */
  public static int    bufferSize     = 128;
  public static int    slotCount      = 5;
  /**
   * Pause in milliseconds after every pass of both the receive loop and the send loop, so a queued
   * packet can wait about this long before it is written.
   */
  public        int    sleepMillis    = 50;
  private       String serviceUuid;
  public        GameScreen              listener;
  private       DiscoveryAgent discoveryAgent;
  private       Vector         foundDevices;
  private       Vector         foundUrls;
  private       Vector         foundNames;
  private       RemoteDevice   currentDevice;
  private       boolean        cancelled;
  /**
   * Set only after startInquiry returns and cleared in inquiryCompleted, so stopDiscovery cancels
   * only an inquiry that is running.
   */
  private       boolean        inquiring;
  /**
   * deviceCount is the number of devices collected when the inquiry ended, searchedCount how many
   * have had a service search started; servicesDiscovered reports searchedCount * 100 /
   * deviceCount as progress, e.g. 2 of 4 gives 50.
   */
  public   int           deviceCount;
  public   int           searchedCount;
  /**
   * Attribute 0x0102 (258) is fetched with the records so servicesDiscovered can read the URL that
   * startServer stores under it.
   */
  public   int[]         attributeIds = {0x0000, 0x0001, 0x0002, 0x0003, 0x0004, 0x0102};
  public   UUID[]        uuidSet      = null;
  /**
   * -1 while no service search is pending, which stopDiscovery checks before cancelling.
   */
  public   int           searchId     = -1;
  public   boolean       serverMode;
  /**
   * Laid out like a queue slot: bytes 0..3 hold id -1, bytes 4..7 the little-endian length 10,
   * then the 10 payload bytes; disconnect writes it from byte 4, the same length-plus-payload form
   * that sendLoop writes.
   */
  private  byte[]        disconnectPacket = {-1, -1, -1, -1, 10, 0, 0, 0, -1, 9, -1, 8, -1, 7, -1, 6, -1, 5};
  private  String        clientUrl;
  /**
   * 0 makes the next thread started on run open the link and read, 1 makes it send; startWorkers
   * sets it before each start.
   */
  private  int                   mode;
  /**
   * Per-link flags: [0] keeps the receive loop alive, [1] the send loop, and [2] tells
   * startWorkers that the accept thread has started.
   */
  private  boolean[]             running;
  private  StreamConnectionNotifier notifier;
  private  StreamConnection      connection;
  private  InputStream           inputStream;
  private  OutputStream          outputStream;
  private  byte[][]              sendQueue    = new byte[slotCount][bufferSize];
  private  byte[]                receiveBuffer= new byte[bufferSize];
  /**
   * Index of the top filled slot in sendQueue, -1 when empty; enqueue pushes and sendLoop pops.
   */
  private  int                   queueIndex   = -1;

  public SppBluetoothConnection(String uuid)
  {
    serviceUuid = uuid;
    // searchServices matches only records that carry every UUID in this set, here the short UUID
    // 0x1101 and the given service UUID.
    uuidSet = new UUID[]{new UUID(0x1101), new UUID(serviceUuid, false)};
    listener = null;
    serverMode = false;
    // startWorkers replaces this array with a three-element one before any thread runs, since
    // acceptLoop writes index 2.
    running = new boolean[2];
    for (int i = 0; i < running.length; i ++)
    {
      running[i] = false;
    }
  }

  /**
   * Makes the device discoverable, opens a server notifier for serviceUuid without authentication
   * or encryption, and stores the notifier's own connection URL in attribute 258 of its service
   * record, where servicesDiscovered looks for it; a failure there is ignored and the server still
   * starts. An IOException, BluetoothStateException included, becomes a plain Exception.
   */
  public final void startServer() throws Exception {
    try
    {
      // Empties the send queue so nothing queued for an earlier link goes out on the new one.
      queueIndex = -1;
      serverMode = true;
      LocalDevice localDevice = LocalDevice.getLocalDevice();
      localDevice.setDiscoverable(DiscoveryAgent.GIAC);
      notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + serviceUuid + ";authenticate=false;encrypt=false;authorize=false");
      try
      {
        final ServiceRecord record = localDevice.getRecord(notifier);
        final String connectionURL = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        record.setAttributeValue(258, new DataElement(DataElement.STRING, connectionURL));
        localDevice.updateRecord(record);
      }
      catch (Exception ex) {}
      startWorkers();
    }
    catch (IOException ex2)
    {
      throw new Exception();
    }
  }

  /**
   * Both worker threads enter here; startWorkers sets mode right before starting each one, so the
   * value read picks the role.
   */
  public final void run()
  {
    switch (mode)
    {
      case 0:
        acceptLoop();
        return;
      case 1:
        sendLoop();
        break;
    }
  }

  /**
   * Opens the link in the current role, reports it, then reads packets until running[0] is cleared
   * or a read throws. In server mode it blocks in acceptAndOpen until a client connects; in client
   * mode it opens clientUrl.
   */
  private void acceptLoop()
  {
    // Each link has its own flags (startWorkers), so a thread of a closed link never sees the
    // next link's.
    final boolean[] running = this.running;
    running[0] = true;
    running[2] = true;
    boolean clientConnected = false;
    int count = 0;
    byte[] header = new byte[4];
    try {
      if (serverMode)
      {
        if (listener != null)
        {
          listener.onWaitingForClient();
        }
        connection = notifier.acceptAndOpen();
      }
      else
      {
        connection = (StreamConnection)Connector.open(clientUrl);
        // Marks that the client open succeeded, which makes the finally block close with notify id
        // 0 instead of 1.
        clientConnected = true;
      }
      inputStream = connection.openInputStream();
      // A read may return only part of a packet, so headers and payloads are read whole through in.
      final DataInputStream in = new DataInputStream(inputStream);
      outputStream = connection.openOutputStream();
      if (listener != null)
      {
        // getFriendlyName(false) may use a cached name rather than asking the remote device.
        RemoteDevice device = RemoteDevice.getRemoteDevice(connection);
        listener.onConnected(device.getFriendlyName(false));
      }

      while (running[0])
      {
        // each packet starts with a 4-byte little-endian payload length
        if (inputStream != null)
        {
          in.readFully(header);
          // E.g. header bytes 10, 0, 0, 0 give a count of 10.
          count = ((header[0] | (header[1] << 8)) | (header[2] << 16)) | (header[3] << 24);
          // A payload longer than receiveBuffer is read in buffer-sized pieces and discarded so
          // the stream stays aligned on the next header; end of stream stops the skipping.
          if (count > receiveBuffer.length)
          {
            int remaining = count;
            while (remaining > 0)
            {
              int skipped = inputStream.read(receiveBuffer, 0, Math.min(remaining, receiveBuffer.length));
              if (skipped < 0)
              {
                break;
              }
              remaining -= skipped;
            }
          }
          else if (count > 0)
          {
            in.readFully(receiveBuffer, 0, count);
            if (!isDisconnectPacket(receiveBuffer, count))
            {
              if (listener != null)
              {
                // The listener gets the whole receiveBuffer, not count; bytes past count still
                // hold data from earlier longer packets, so the payload must carry its own length.
                listener.onNetworkData(receiveBuffer);
              }
            }
            else
            {
              // The peer's disconnect packet closes the link with notify id 0, and the cleared
              // running[0] ends this loop.
              closeConnections(0);
            }
          }
        }
        try
        {
          Thread.sleep(sleepMillis);
        }
        catch (InterruptedException ex3) {}
      }
    }
    catch (Exception ex) {}
    finally
    {
      try
      {
        // Cleared flags mean closeConnections already ran for this link; the fields may belong to
        // a newer link by now.
        if (!running[0])
        {
          return;
        }
        // A failure after the link opened, or any server-side failure, closes with notify id 0; a
        // client whose Connector.open failed gets notify id 1.
        if (clientConnected || serverMode)
        {
          closeConnections(0);
          return;
        }
        closeConnections(1);
      }
      catch (Exception ex2) {}
    }
  }

  /**
   * Pops queued slots and writes each one's length field and payload, reporting sent ids to the
   * listener; a write failure closes the link with notify id 0.
   */
  private void sendLoop() {
    final boolean[] running = this.running;
    final byte[] packet = new byte[bufferSize];
    running[1] = true;
    // running[0] is set before this thread starts and cleared only by closeConnections, so a link
    // that closed before this thread ran ends the loop at once.
    while (running[0] && running[1]) {
      if (outputStream != null && queueIndex != -1) {
        // The queue is a stack: the most recently queued slot goes out first, e.g. with slots 0..2
        // filled, slot 2 is sent before slot 1. The slot is copied out under the lock that enqueue
        // fills it under, so a half-filled slot is never sent and enqueue may refill it meanwhile.
        synchronized (this) {
          System.arraycopy(sendQueue[queueIndex--], 0, packet, 0, bufferSize);
        }
        // Slot bytes 0..3 hold the little-endian id and 4..7 the payload length as enqueue wrote
        // them; the 255 masks keep each byte unsigned.
        int messageId = (((255 & packet[3]) << 24) | ((255 & packet[2]) << 16) | ((255 & packet[1]) << 8)) | (255 & packet[0]);
        int payloadLength = (((255 & packet[7]) << 24) | ((255 & packet[6]) << 16) | ((255 & packet[5]) << 8)) | (255 & packet[4]);
        try {
          // Writes bytes 4..7 and then the payload, so the peer gets a 4-byte length followed by
          // the payload, e.g. a 20-byte payload goes out as 24 bytes.
          outputStream.write(packet, 4, payloadLength + 4);
          outputStream.flush();
          // An id of -1 marks a message whose delivery is not reported.
          if (listener != null && messageId != -1) {
            listener.onPacketSent(messageId);
          }
        }
        catch (Exception ex) {
          try {
            closeConnections(0);
          }
          catch (Exception ex2) {}
        }
      }
      try {
        Thread.sleep(sleepMillis);
      }
      catch (InterruptedException ex3) {}
    }
  }

  /**
   * Begins a general inquiry with this object as listener; the lists are created once and reused,
   * while counters and cancelled reset per search. Clearing serverMode keeps a later
   * closeConnections from closing a notifier.
   */
  public final void startDiscovery() throws Exception {
    try {
      deviceCount = 0;
      searchedCount = 0;
      cancelled = false;
      serverMode = false;
      currentDevice = null;
      discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
      if (foundDevices == null) {
        foundDevices = new Vector();
      }
      if (foundUrls == null) {
        foundUrls = new Vector();
      }
      if (foundNames == null) {
        foundNames = new Vector();
      }
      discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
      inquiring = true;
    }
    catch (BluetoothStateException ex) {
      throw new Exception();
    }
  }

  public final void deviceDiscovered(RemoteDevice remoteDevice, final DeviceClass deviceClass) {
    // Only devices whose major device class is 512 are kept for service search.
    if (deviceClass.getMajorDeviceClass() == 512) {
      foundDevices.addElement(remoteDevice);
    }
  }

  /**
   * Starts the service search on the first collected device; the rest are taken one by one in
   * serviceSearchCompleted. With none collected the listener gets status 5 and no results.
   */
  public final void inquiryCompleted(int discoveryType) {
    inquiring = false;
    try {
      if (foundDevices.isEmpty()) {
        deviceCount = 0;
        if (listener != null) {
          listener.onSearchCompleted(5, null, null);
        }
      }
      else {
        // Taken before the first device is removed, so it counts every device that will be
        // searched.
        deviceCount = foundDevices.size();
        final RemoteDevice remoteDevice = (RemoteDevice)foundDevices.firstElement();
        foundDevices.removeElementAt(0);
        currentDevice = remoteDevice;
        // After stopDiscovery no search starts and nothing is reported from here.
        if (cancelled) {
          return;
        }
        ++ searchedCount;
        searchId = discoveryAgent.searchServices(attributeIds, uuidSet, remoteDevice, this);
      }
    }
    catch (BluetoothStateException ex) {
      if (listener != null) {
        listener.onSearchCompleted(5, null, null);
      }
    }
  }

  /**
   * Takes the URL from the first record that yields one, preferring a btspp string stored in
   * attribute 258 over the URL the record builds, and records it with the name of currentDevice.
   * The loop ends once connectionURL is non-null, so later records of the same device are not
   * looked at.
   */
  public final void servicesDiscovered(int transId, final ServiceRecord[] records) {
    String connectionURL = null;
    int index = 0;
    if (records != null) {
      while (connectionURL == null && index < records.length && records.length > 0) {
        if (foundUrls != null) {
          try {
            connectionURL = records[index].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
          }
          catch (Exception ex) {}
          final DataElement attributeValue = records[index].getAttributeValue(258);
          if (attributeValue != null) {
            final String attributeUrl = (String)attributeValue.getValue();
            if (attributeUrl.startsWith("btspp")) {
              connectionURL = attributeUrl;
            }
          }
          // A URL not starting with btspp is not recorded, yet it still ends the loop.
          if (connectionURL != null && connectionURL.startsWith("btspp")) {
            foundUrls.addElement(connectionURL);
            String friendlyName = null;
            try {
              friendlyName = currentDevice.getFriendlyName(false);
            }
            catch (Exception ex2) {}
            // Keeps foundNames index-aligned with foundUrls, using "Unknown" when the name lookup
            // fails.
            foundNames.addElement((friendlyName != null) ? friendlyName : "Unknown");
            if (listener != null) {
              // The listener receives friendlyName as is, so it may be null where the list holds
              // "Unknown".
              listener.onServiceFound(searchedCount * 100 / deviceCount, friendlyName, connectionURL);
            }
          }
          ++ index;
        }
      }
    }
  }

  /**
   * Hands the collected results to the listener once the device list is used up or the search was
   * cancelled; otherwise starts the search on the next device.
   */
  public final void serviceSearchCompleted(int transId, int respCode) {
    if (foundDevices.isEmpty() || cancelled) {
      // Status 5 without results is sent only when a list was never created, and without a
      // listener nothing is cleared.
      if (foundUrls == null || foundNames == null) {
        if (listener != null) {
          clearFoundLists();
          currentDevice = null;
          listener.onSearchCompleted(5, null, null);
          System.gc();
        }
        return;
      }
      // Copied before clearFoundLists empties the vectors; after stopDiscovery they are already
      // empty, so status 0 arrives with empty arrays.
      final String[] urls = new String[foundUrls.size()];
      final String[] names = new String[foundNames.size()];
      foundUrls.copyInto(urls);
      foundNames.copyInto(names);
      searchId = -1;
      currentDevice = null;
      clearFoundLists();
      if (listener != null) {
        listener.onSearchCompleted(0, names, urls);
      }
      System.gc();
    }
    else {
      try {
        ++ searchedCount;
        currentDevice = (RemoteDevice)foundDevices.firstElement();
        searchId = discoveryAgent.searchServices(attributeIds, uuidSet, currentDevice, this);
        // The device is removed only after searchServices accepted it; on failure clearFoundLists
        // drops it with the rest and the listener gets status 5.
        foundDevices.removeElementAt(0);
      }
      catch (BluetoothStateException ex) {
        clearFoundLists();
        if (listener != null) {
          listener.onSearchCompleted(5, null, null);
        }
        System.gc();
      }
    }
  }

  /**
   * Cancels a running inquiry and any pending service search, marks the search cancelled and
   * empties the lists; errors from cancelling are ignored.
   */
  public final void stopDiscovery() {
    try {
      if (inquiring) {
        LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(this);
      }
      if (searchId != -1) {
        LocalDevice.getLocalDevice().getDiscoveryAgent().cancelServiceSearch(searchId);
        searchId = -1;
      }
    }
    catch (Exception ex) {}
    cancelled = true;
    clearFoundLists();
    System.gc();
  }

  /**
   * The accept thread opens the URL, so a failed open reaches the listener as notify id 1 instead
   * of an exception here.
   */
  public final void connectTo(String clientUrl) throws Exception {
    queueIndex = -1;
    serverMode = false;
    this.clientUrl = clientUrl;
    startWorkers();
  }

  /**
   * length must fit a slot, at most bufferSize - 8 bytes, i.e. 120 with the default size, since
   * the payload starts at byte 8.
   */
  public final void send(int messageId, byte[] data, int length) throws Exception {
    enqueue(messageId, data, 0, length);
  }

  // slot layout: 4-byte id, 4-byte payload length, then the payload
  private void enqueue(final int messageId, final byte[] data, final int offset, final int length) throws Exception {
    // When all slotCount slots are full, the message is dropped without an error. The slot is
    // raised and filled under one lock, which sendLoop takes to copy a slot out.
    synchronized (this) {
      // queueIndex ranges from -1 to slotCount - 1, so with 5 slots at most 5 messages wait at
      // once.
      if (queueIndex < slotCount - 1) {
        ++ queueIndex;
        System.arraycopy(data, offset, sendQueue[queueIndex], 8, length);
        // Each value is split low byte first, the order sendLoop reassembles.
        sendQueue[queueIndex][0] = (byte)(messageId & 0xFF);
        sendQueue[queueIndex][1] = (byte)((messageId & 0xFF00) >> 8);
        sendQueue[queueIndex][2] = (byte)((messageId & 0xFF0000) >> 16);
        sendQueue[queueIndex][3] = (byte)((messageId & 0xFF000000) >> 24);
        sendQueue[queueIndex][4] = (byte)(length & 0xFF);
        sendQueue[queueIndex][5] = (byte)((length & 0xFF00) >> 8);
        sendQueue[queueIndex][6] = (byte)((length & 0xFF0000) >> 16);
        sendQueue[queueIndex][7] = (byte)((length & 0xFF000000) >> 24);
      }
    }
  }

  /**
   * Writes the disconnect packet straight to the stream, ahead of anything still queued; a write
   * error is ignored and the link closes anyway. notifyId goes to closeConnections, where -1
   * suppresses onNetworkSignal.
   */
  public final void disconnect(final int notifyId) throws Exception {
    if (outputStream != null) {
      try {
        outputStream.write(disconnectPacket, 4, disconnectPacket.length - 4);
        outputStream.flush();
      }
      catch (IOException ex) {}
    }
    closeConnections(notifyId);
  }

  private boolean isDisconnectPacket(byte[] data, final int length) {
    // Compares only the 10 payload bytes that follow the 8 header bytes of disconnectPacket.
    if (length != disconnectPacket.length - 8) {
      return false;
    }
    for (int i = 0; i < disconnectPacket.length - 8; ++ i) {
      if (data[i] != disconnectPacket[i + 8]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Clears both loop flags first so reader and sender stop even if closing fails, then closes the
   * streams, the connection and, in server mode, the notifier. On an IOException it signals
   * notifyId and throws with the fields still set; otherwise it nulls them and signals notifyId
   * once, unless it is -1.
   */
  private void closeConnections(int notifyId) throws Exception
  {
    running[0] = false;
    running[1] = false;
    try
    {
      if (inputStream != null)
      {
        inputStream.close();
      }
      if (outputStream != null)
      {
        outputStream.close();
      }
      if (connection != null)
      {
        connection.close();
      }
    }
    catch (IOException ex) {
      if (listener != null && notifyId != -1) {
        listener.onNetworkSignal(notifyId);
      }
      throw new Exception();
    }

    if (serverMode) {
      try {
        if (notifier != null) {
          notifier.close();
        }
      }
      catch (IOException ex2) {
        if (listener != null && notifyId != -1) {
          listener.onNetworkSignal(notifyId);
        }
        throw new Exception();
      }
    }

    inputStream = null;
    outputStream = null;
    connection = null;
    notifier = null;

    if (listener != null && notifyId != -1)
    {
      listener.onNetworkSignal(notifyId);
    }
    System.gc();
  }

  /**
   * Starts the accept thread, waits in 100 ms steps until it has set running[2], then starts the
   * send thread; the caller blocks during that wait.
   */
  private void startWorkers() {
    running = new boolean[3];
    mode = 0;
    new Thread(this).start();

    // The accept thread must read mode 0 before mode is switched to 1, and it sets running[0] and
    // running[2] first. Otherwise both threads could run the send loop. running[2] stays set when
    // the link fails at once and closeConnections clears running[0] before this loop sees it.
    while (!running[2]) {
      try {
        Thread.sleep(100L);
      }
      catch (InterruptedException ex) {}
    }

    mode = 1;
    new Thread(this).start();
  }

  /**
   * Empties the vectors but keeps them for the next startDiscovery; null lists are skipped.
   */
  private void clearFoundLists() {
    if (foundDevices != null) {
      foundDevices.removeAllElements();
    }
    if (foundUrls != null) {
      foundUrls.removeAllElements();
    }
    if (foundNames != null) {
      foundNames.removeAllElements();
    }
  }
}
