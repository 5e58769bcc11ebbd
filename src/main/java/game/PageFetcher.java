/*
 * Sends one POST request per instance to the configured server and turns the reply into a response
 * state and a byte stream. run() picks a request routine by requestType, and each routine calls
 * postRequest. postRequest frames the request body behind a 5-5-5 marker, a length, the message
 * type and the zedId, then scans the HTTP reply for the same three-5 marker and returns the
 * payload that follows it. Each routine reads the first payload byte as a status: 0 sets
 * responseState to 0 and, except for message 1, keeps the remaining bytes; other values go through
 * handleResponseCode. An exception leaves responseState 6 and a one-byte negative code in
 * responseStream. The static fields hold settings and logs shared by every instance, and the logs
 * are cleared at the start of each request.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Runs one request against the game server on its own thread, so the network never
 * blocks the game loop.
 *
 * <p>The outcome is read back from {@link #responseState} and {@link #responseStream}
 * once the thread finishes.</p>
 */
public final class PageFetcher implements Runnable {

  /**
   * postRequest opens this URL for every request, whatever the request type.
   */
  public static String serverUrl;
  public static String orderUrl;
  /**
   * The raw bytes of this id follow the message type and a zero byte in every request frame;
   * readAppProperties sets it.
   */
  public static String zedId; // zedid
  public static boolean onlineEnabled; // sflags[0]
  public static boolean orderEnabled; // sflags[1]
  public static String pageUrl; // pg_url
  /**
   * Sent with message 62/0 and replaced by the byte the server returns; it is persisted under the
   * record "idMensaje", and postRequest reloads it from there before each 62/0 request.
   */
  private byte messageId = 0;

  public int requestType = 0;
  /**
   * Starts at 6, the same value every failure path sets, so a fetcher read before its request
   * completes looks the same as a failed one.
   */
  public int responseState = 6;

  public HttpConnection connection = null;

  /**
   * Appended after the frame header by postRequest, which also closes it.
   */
  public ByteArrayOutputStream requestBody;

  public ByteArrayInputStream responseStream;
  /**
   * Set by postRequest to the payload length announced in the reply header and then to the number
   * of bytes actually received; the routines subtract the status byte (and the id byte for 62/0)
   * from it to size their payload arrays.
   */
  public long contentLength;

  /**
   * Static, so every fetcher writes to the same buffers; log gets numeric byte values, textLog the
   * same bytes as upper-cased characters.
   */
  public static StringBuffer log = new StringBuffer();
  public static StringBuffer textLog = new StringBuffer();

  // Values of requestType handled by run()
  private static final int REQUEST_UPLOAD = 0;
  private static final int REQUEST_RANKINGS = 1;
  private static final int REQUEST_NAME = 2;
  private static final int REQUEST_REGISTER = 3;

  public PageFetcher(int requestType, ByteArrayOutputStream requestBody) {
    this.requestType = requestType;
    this.requestBody = requestBody;
  }

  // Dispatches on requestType
  public final void run() {
    // Values outside 0 to 3 match no case, so nothing is sent and responseState stays at 6.
    switch(this.requestType) {
    case REQUEST_UPLOAD:
      this.fetchWithId();
      break;
    case REQUEST_RANKINGS:
      this.fetchPayload();
      break;
    case REQUEST_NAME:
      this.fetchAck();
      break;
    case REQUEST_REGISTER:
      this.fetchStatus();
    }

  }

  // Message 62/1: keeps the payload that follows the status byte
  private void fetchPayload() {
    try {
      DataInputStream input = this.postRequest((byte)62, 1, this.requestBody);
      // read() gives -1 on an empty reply; handleResponseCode has no case for it, so responseState
      // stays as it was.
      int status = input.read();
      if(status == 0) {
        // contentLength includes the status byte, so a 10-byte payload leaves 9 bytes here.
        byte[] data = new byte[(int)this.contentLength - 1];

        for(int i = 0; i < data.length; ++i) {
          data[i] = input.readByte();
        }

        this.responseStream = new ByteArrayInputStream(data);
        this.responseState = 0;
      } else {
        this.handleResponseCode(input, status);
      }

      input.close();
    } catch (Exception e) {
      // The code byte differs per routine (-1, -2, -3, -4), telling which request failed.
      this.responseState = 6;
      byte[] code = new byte[]{-1};
      this.responseStream = new ByteArrayInputStream(code);
    }
  }

  // Message 1: only the status byte matters
  private void fetchAck() {
    try {
      // Subtype 2 adds nothing to the frame, because postRequest only looks at the subtype for
      // message 62.
      DataInputStream input = this.postRequest((byte)1, 2, this.requestBody);
      int status = input.read();
      if(status == 0) {
        // No payload is kept, so responseStream is left as it was.
        this.responseState = 0;
      } else {
        this.handleResponseCode(input, status);
      }

      input.close();
    } catch (Exception e) {
      this.responseState = 6;
      byte[] code = new byte[]{-2};
      this.responseStream = new ByteArrayInputStream(code);
    }
  }

  // Message 3: keeps the payload that follows the status byte
  private void fetchStatus() {
    try {
      // As with message 1, subtype 3 has no effect on the frame.
      DataInputStream input = this.postRequest((byte)3, 3, this.requestBody);
      int status = input.read();
      if(status == 0) {
        this.responseState = 0;
        byte[] data = new byte[(int)this.contentLength - 1];

        for(int i = 0; i < data.length; ++i) {
          data[i] = input.readByte();
        }

        this.responseStream = new ByteArrayInputStream(data);
      } else {
        this.handleResponseCode(input, status);
      }

      input.close();
    } catch (Exception e) {
      this.responseState = 6;

      byte[] code = new byte[]{-3};
      this.responseStream = new ByteArrayInputStream(code);
    }
  }

  /**
   * Sends message 62/0, which carries the stored {@link #messageId}, and stores the
   * id returned by the server before keeping the rest of the payload.
   */
  private void fetchWithId() {
    try {
      DataInputStream input = this.postRequest((byte)62, 0, this.requestBody);
      int status = input.read();
      if(status == 0) {
        // The new id sits right after the status byte, which is why two bytes are taken off the
        // payload length below.
        this.messageId = input.readByte();
        byte[] data = new byte[(int)this.contentLength - 2];

        for(int i = 0; i < data.length; ++i) {
          data[i] = input.readByte();
        }

        this.responseStream = new ByteArrayInputStream(data);
        this.responseState = 0;
        // The id is persisted only after the whole payload has been read.
        this.saveMessageId();
      } else {
        this.handleResponseCode(input, status);
      }

      input.close();
    } catch (Exception e) {
      this.responseState = 6;

      byte[] code = new byte[]{-4};
      this.responseStream = new ByteArrayInputStream(code);
    }

  }

  /**
   * Sends one request to the server.
   *
   * <p>Returns a stream positioned after the reply's 5-5-5 header and length, or a
   * two-byte error reply (6, code) if the call failed before or during the exchange.</p>
   */
  private DataInputStream postRequest(byte messageType, int subtype, ByteArrayOutputStream body) {
    // length counts the whole frame: this base, one byte for the 62 marker, two or one bytes for
    // its subtype fields, plus the body; e.g. message 62/0 with a 10-byte body gives 44 + 1 + 2 +
    // 10 = 57.
    int length = 44;
    byte[] bodyBytes = null;
    DataOutputStream output = null;
    ByteArrayOutputStream buffer = null;

    PageFetcher.log.delete(0, PageFetcher.log.length());
    PageFetcher.textLog.delete(0, PageFetcher.textLog.length());
    PageFetcher.textLog.append("TXT: ");
    int headerCount = 0;

    bodyBytes = body.toByteArray();

    try {
      // Full-screen mode is switched off only while the connection opens; the catch block also
      // turns it back on in case open throws.
      GameMIDlet.gameScreen.setFullScreenMode(false);

      // The third argument asks for timeout exceptions, which end up in the catch block and its
      // (6, -5) reply.
      this.connection = (HttpConnection)Connector.open(PageFetcher.serverUrl, Connector.READ_WRITE,
          true);

      GameMIDlet.gameScreen.setFullScreenMode(true);

      this.connection.setRequestMethod("POST");
      this.connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
      if(messageType == 62) {
        ++length;

        if(subtype == 0) {
          length += 2;
        } else if(subtype == 1) {
          ++length;
        }
      }

      length += bodyBytes.length;

      this.connection.setRequestProperty("Content-length", String.valueOf(length));
      buffer = new ByteArrayOutputStream();
      output = new DataOutputStream(buffer);
      output.writeByte(5);
      output.writeByte(5);
      output.writeByte(5);
      // The length field leaves out the three marker bytes and the four-byte int itself, so the
      // 57-byte frame above carries 50.
      output.writeInt(length - 7);
      output.writeByte(messageType);
      output.writeByte(0);
      output.write(PageFetcher.zedId.getBytes());
      if(messageType == 62) {
        output.writeByte(62);
        if(subtype == 0) {
          // Loads the persisted id right before writing it, so the request carries the last value
          // the server returned.
          this.loadMessageId();
          // Message 62/0 writes 1 and the id, 62/1 writes only 2, matching the two and one bytes
          // added to length above.
          output.writeByte(1);
          output.writeByte(this.messageId);
        } else if(subtype == 1) {
          output.writeByte(2);
        }
      }

      output.write(bodyBytes);

      // The frame is built in memory first, so the Content-length header matches exactly the bytes
      // written here.
      OutputStream connectionOutput = this.connection.openDataOutputStream();
      bodyBytes = buffer.toByteArray();
      connectionOutput.write(bodyBytes, 0, bodyBytes.length);
      output.close();
      buffer.close();
      body.close();
      connectionOutput.flush();
      connectionOutput.close();

      int responseCode;
      // Any status other than 200 skips parsing and falls through to the (6, -8) reply below.
      if((responseCode = this.connection.getResponseCode()) == 200) {
        // -1 marks that no reply header has been found yet.
        this.contentLength = -1L;
        InputStream input = this.connection.openInputStream();
        DataInputStream dataInput = new DataInputStream(input);
        int read = 0;

        do {
          // Skips bytes until three consecutive 5s, then reads the payload length
          while(headerCount == 3 || (read = input.read()) == -1) {
            PageFetcher.log.append("-LEN " + this.contentLength + " ");
            ByteArrayInputStream payload;
            if(this.contentLength != -1L) {
              // A negative announced length is rejected; the exception lands in the catch block
              // and produces the (6, -5) reply.
              if(this.contentLength < 0L) {
                throw new IOException("Invalid payload length " + this.contentLength);
              }

              // Collects only the bytes that actually arrive, up to the announced length
              buffer = new ByteArrayOutputStream();

              // Stops early if the stream ends, and contentLength is then set to what arrived:
              // announced 20, received 12, gives 12.
              for(long i = 0; i < this.contentLength && (read = input.read()) != -1; ++i) {
                byte value = (byte)read;
                buffer.write(read);
                PageFetcher.log.append(value);
                PageFetcher.log.append(" ");
                PageFetcher.textLog.append(Character.toUpperCase((char)value));
              }

              byte[] data = buffer.toByteArray();
              this.contentLength = data.length;

              payload = new ByteArrayInputStream(data);
              dataInput.close();
              input.close();
              dataInput = new DataInputStream(payload);
              return dataInput;
            } else {
              // Reached when the stream ends before three 5s in a row were seen; whatever is left
              // is returned unparsed and contentLength stays -1.
              PageFetcher.log.append("PWHEADER NOT FOUND");
              buffer = new ByteArrayOutputStream();

              while((read = input.read()) != -1) {
                buffer.write(read);
                PageFetcher.log.append(read);
                PageFetcher.log.append(" ");
                PageFetcher.textLog.append(Character.toUpperCase((char)read));
              }

              dataInput.close();
              input.close();
              payload = new ByteArrayInputStream(buffer.toByteArray());
              dataInput = new DataInputStream(payload);
              return dataInput;
            }
          }

          PageFetcher.log.append(read);
          PageFetcher.log.append(" ");
          PageFetcher.textLog.append(Character.toUpperCase((char)read));
          // Only consecutive 5s count: the bytes 5, 5, 7, 5, 5, 5 reset after the 7 and complete
          // the marker on the last 5.
          if(read == 5) {
            ++headerCount;
            if(headerCount == 3) {
              // dataInput wraps the same input stream, so this takes the four bytes right after
              // the marker as the payload length.
              this.contentLength = dataInput.readInt();
            }
          } else {
            headerCount = 0;
          }
        } while(true);
      }

      // The routines read 6 as the status, and handleResponseCode then stores the -8 byte as
      // responseStream.
      this.responseState = 6;

      bodyBytes = new byte[2];
      bodyBytes[0] = 6;
      bodyBytes[1] = -8;
      PageFetcher.log.append(responseCode);

      this.responseStream = new ByteArrayInputStream(bodyBytes);

      return new DataInputStream(this.responseStream);
    } catch (Exception e) {

      // Restores full-screen mode in case the failure happened while it was switched off.
      GameMIDlet.gameScreen.setFullScreenMode(true);

      e.printStackTrace();

      this.responseState = 6;

      byte[] code = new byte[2];
      code[0] = 6;
      code[1] = -5;
      this.responseStream = new ByteArrayInputStream(code);

      // Closes the frame writer and the connection; errors while closing are only printed.
      try {
        if(output != null) {
          output.close();
        }
        if(this.connection != null) {
          this.connection.close();
        }
      } catch (IOException closeError) {
        closeError.printStackTrace();
      }

      return new DataInputStream(this.responseStream);
    }

  }

  /**
   * Applies the server's status byte: stores it as the response state and, for
   * states 3, 4 and 6, keeps the payload that follows it.
   *
   * @throws Exception if the payload cannot be read.
   */
  private void handleResponseCode(DataInputStream input, int status) throws Exception {
    // States 3 and 4 keep the contentLength - 1 bytes after the status; state 6 keeps one byte,
    // which for postRequest's own error replies is -8 or -5. States 1, 2, 5 and 7 only set the
    // state, and any other value changes nothing.
    byte[] data;
    switch(status) {
    case 1:

      this.responseState = 1;
      return;
    case 2:
      this.responseState = 2;
      return;
    case 3:
      this.responseState = 3;
      data = new byte[(int)this.contentLength - 1];

      for(int i = 0; i < data.length; ++i) {
        data[i] = input.readByte();
      }

      this.responseStream = new ByteArrayInputStream(data);
      break;
    case 4:
      this.responseState = 4;
      data = new byte[(int)this.contentLength - 1];

      for(int i = 0; i < data.length; ++i) {
        data[i] = input.readByte();
      }

      this.responseStream = new ByteArrayInputStream(data);
      break;
    case 5:
      this.responseState = 5;
      return;
    case 6:
      this.responseState = 6;
      data = new byte[1];
      data[0] = input.readByte();

      this.responseStream = new ByteArrayInputStream(data);
      break;
    case 7:
      this.responseState = 7;
    }

  }

  // Reads a string prefixed with its one-byte length; null if it cannot be read.
  public static String readString(ByteArrayInputStream stream) {
    String result = null;

    try {
      DataInputStream input = new DataInputStream(stream);
      // The length prefix is unsigned, so strings of 0 to 255 bytes can be read.
      int length = input.readUnsignedByte();
      byte[] chars;

      int i;
      for(i = 0, chars = new byte[length]; i < length; ++i) {
        chars[i] = input.readByte();
      }

      result = new String(chars);
      // Closing the wrapper also closes the stream passed in, so one stream holds one string read
      // this way.
      input.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Stores the id as a single byte under "idMensaje"; a failure is only printed and the stored
   * value stays as it was.
   */
  private void saveMessageId() {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(buffer);
      output.write(this.messageId);
      GameMIDlet.saveRecord("idMensaje", buffer);
      output.close();
      buffer.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Loads the persisted message id, starting from zero when it has none yet.
   */
  private void loadMessageId() {
    try {
      DataInputStream input;
      // A missing record means no id was ever saved, so counting starts from 0.
      if((input = GameMIDlet.openRecord("idMensaje")) != null) {
        this.messageId = input.readByte();
      } else {
        this.messageId = 0;
      }
    } catch (Exception e) {
      // An unreadable record is reset to 0 and rewritten, so the next load succeeds.
      this.messageId = 0;
      this.saveMessageId();
    }

  }

  /**
   * Reads the network settings from the midlet's application properties.
   *
   * <p>The flags are only read when zedid, pg_url and sflags are all present.</p>
   */
  public static void readAppProperties(MIDlet midlet) {
    PageFetcher.zedId = midlet.getAppProperty("zedid");
    PageFetcher.pageUrl = midlet.getAppProperty("pg_url");
    String flags = midlet.getAppProperty("sflags");
    // If any property is missing, both flags keep their previous values.
    if(PageFetcher.zedId != null && PageFetcher.pageUrl != null
        && flags != null) {
      // The first two characters of sflags switch the features on when they are '1'.
      PageFetcher.onlineEnabled = flags.charAt(0) == '1';
      PageFetcher.orderEnabled = flags.charAt(1) == '1';
    }

  }

  /**
   * Builds the URL for a given game option.
   */
  public static String buildUrl(int gameOption) {
    StringBuffer url = new StringBuffer("http://");
    url.append(PageFetcher.pageUrl);
    url.append("/pg/");

    switch(gameOption) {
    case 0:
      url.append("mi");
      break;
    case 1:
      url.append("gw");
    }

    return url.toString();
  }

}
