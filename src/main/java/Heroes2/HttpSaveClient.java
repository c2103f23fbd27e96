package Heroes2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP client helper for the save-file upload and download operations. This class manages a single HTTP connection
 * to the save server and exposes <code>connect</code>, <code>send</code>, <code>receive</code>, and
 * <code>disconnect</code> methods.
 */
final class HttpSaveClient {

    /** Live HTTP connection to the save server, or <code>null</code> before one is opened. */
    HttpConnection connection;

    /** Carrier identity sent in each request header, or <code>null</code> if not yet obtained. */
    String authToken;

    /** User identifier string appended to each request header. */
    String userId;

    HttpSaveClient() {
      connection = null;
      this.authToken = null;
      this.userId = null;
    }

    /**
     * Extracts the text content of an XML-like element with the given tag name from a string. Searches
     * <code>source</code> for the first occurrence of the <code>&lt;tag&gt;</code> opening element and the first
     * occurrence of the <code>&lt;/tag&gt;</code> closing element. If both are found, the enclosed text is returned
     * with leading and trailing whitespace trimmed. Returns an empty string if either element is absent.
     *
     * @param source the string to search
     * @param tag the element name to look for (without angle brackets)
     * @return the enclosed text content, or an empty string if the tag is not found
     */
    private static String extractTag(String source, String tag) {
      String startTag = new StringBuffer().append("<").append(tag).append(">").toString();
      int startIndex = source.indexOf(startTag);
      int endIndex = source.indexOf(new StringBuffer().append("</").append(tag).append(">").toString());
      String result;
      if (startIndex < 0 || endIndex < 0){
         result = "";
      }else{
         result= source.substring(startIndex + startTag.length(), endIndex).trim();
      }
      return result;
    }

    /**
     * Fetches the CHT (Chunghwa Telecom) subscriber ID from the carrier authentication service. Performs a blocking
     * HTTP request and reads the response body. If the response contains the word <code>"success"</code>, the
     * <code>&lt;subno&gt;</code> element is extracted and returned.
     *
     * @return the CHT subscriber ID string, or <code>null</code> if the response did not contain
     *         <code>"success"</code>
     * @throws IOException if closing the stream or connection fails
     */
    private String fetchChtSubNo() throws IOException{
      InputStream inputStream = null;
      String response = null;
      StringBuffer stringBuffer = null;
      int read;
      String url = "http://online.emome.net/membersvc/AuthCS?serviceId=cs1";
      String subNo = null;
      try {
        this.connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
      } catch (Exception exception) {
      }
      stringBuffer = new StringBuffer(256);
      response = null;
      try {
        inputStream = this.connection.openInputStream();
        while ((read = inputStream.read()) != -1) {
          stringBuffer.append((char)read);
        }
        response = stringBuffer.toString();
      } catch (Exception exception) {
      } finally {
        if (inputStream != null) {
          inputStream.close();
        }
        if (this.connection != null) {
          this.connection.close();
        }
      }
      if (response.indexOf("success") >= 0) {
        subNo = extractTag(response, "subno");
      }
      return subNo;
    }

    /**
     * Fetches carrier and user identity information from the identity API. Performs an initial HTTP GET to
     * determine the carrier operator name. If the operator is CHT, the method returns an array holding just the
     * operator name (the CHT UID is obtained separately via <code>fetchChtSubNo</code>). If the operator is TCC,
     * VIBO, or FET, a second HTTP GET is performed to the <code>Host</code>/<code>Url</code> endpoint returned in
     * the first response to retrieve the user UID, and <code>[operator, uid]</code> is returned. All response
     * bodies are parsed via <code>extractTag</code>.
     *
     * @return a two-element <code>String</code> array <code>[operatorName, userUid]</code> for non-CHT carriers, an
     *         array with only <code>[operatorName]</code> set for CHT, or <code>null</code> for any other operator or
     *         if the second request returns an empty body
     * @throws IOException if closing a stream or connection fails
     */
    private String[] fetchCarrierInfo() throws IOException{
        InputStream inputStream = null;
        String response = null;
        StringBuffer stringBuffer = null;
        int read;
        String baseUrl = "http://wap.portal.example/api_getuid.jsp";
        try {
          this.connection = (HttpConnection)Connector.open(baseUrl, Connector.READ, true);
        } catch (Exception exception) {
        }
        stringBuffer = new StringBuffer(256);
        response = null;
        try {
          inputStream = this.connection.openInputStream();
          while ((read = inputStream.read()) != -1) {
            stringBuffer.append((char)read);
          }
          response = stringBuffer.toString();
        } catch (Exception exception) {
        } finally {
          if (inputStream != null) {
            inputStream.close();
          }
          if (this.connection != null) {
            this.connection.close();
          }
        }
        String operator = extractTag(response, "operator");
        String host = extractTag(response, "Host");
        String path = extractTag(response, "Url");
        if (this.connection != null) {
          this.connection.close();
        }
        if (operator.equals("CHT")) {
          String[] info = new String[2];
          info[0] = operator;
          return info;
        }
        if (!operator.equals("TCC") && !operator.equals("VIBO") && !operator.equals("FET")) {
          return null;
        }
        try {
          String url = new StringBuffer().append("http://").append(host).append("/").append(path).toString();
          this.connection = (HttpConnection)Connector.open(url, Connector.READ, true);
        } catch (Exception exception) {
        }
     
        stringBuffer.delete(0, stringBuffer.length());
        try {
          inputStream = this.connection.openInputStream();
          while ((read = inputStream.read()) != -1) {
            stringBuffer.append((char)read);
          }
          response = stringBuffer.toString();
        } catch (Exception exception) {
        
        } finally {
          if (inputStream != null) {
            inputStream.close();
          }
          if (this.connection != null) {
            this.connection.close();
          }
        }
        if (response.length() == 0) {
          return null;
        }
        String info[] = new String[2];
        info[0] = operator;
        if (info[0].equals("HTTP")) {
          return null;
        }
        info[1] = extractTag(response, "uid");
        return info;
    }

    /**
     * Writes a 32-bit integer value into a byte buffer at a given base index in little-endian byte order.
     * The least significant byte is written first (lowest buffer address) and the most significant byte last
     * (highest buffer address).
     *
     * @param value the 32-bit integer to encode
     * @param targetBytes the destination byte array
     * @param baseOffset the base index within <code>targetBytes</code> at which encoding begins
     */
    private static void writeInt(int value, byte[] targetBytes, int baseOffset) {
        int b3 = value >> 24 & 0xFF;
        targetBytes[baseOffset + 3] = (byte) b3;
        int b2 = value >> 16 & 0xFF;
        targetBytes[baseOffset + 2] = (byte) b2;
        int b1 = value >> 8 & 0xFF;
        targetBytes[baseOffset + 1] = (byte) b1;
        int b0 = value & 0xff;
        targetBytes[baseOffset] = (byte) b0;
    }

    /**
     * Opens a new HTTP POST connection to the save server. On the first call (when <code>authToken</code> is
     * <code>null</code>), resolves the carrier identity: calls <code>fetchCarrierInfo</code>, and for CHT carriers
     * also calls <code>fetchChtSubNo</code>. The identity, cut at the first <code>'*'</code>, is stored in
     * <code>authToken</code> for reuse on later calls.
     *
     * @param userId the user identifier string to include in the request header
     * @return <code>0</code> on successful connection; <code>-1</code> if building the identity fails;
     *         <code>-2</code> if opening the connection fails; <code>-3</code> if the carrier lookup fails
     * @throws IOException if closing a failed connection throws
     */
    final int connect(String userId) throws IOException{
        String identity = null;
        // Resolve the carrier identity only once
        if (this.authToken == null) {
            String[] info = null;
            try {
                info = this.fetchCarrierInfo();
                if (info[0].equals("HTTP")) {
                    return -3;
                }
            }catch (Exception exception) {
                return -3;
            }
            try {
              if (info[0].equals("CHT")) {
                 identity = new StringBuffer().append("[CHT]").append(this.fetchChtSubNo()).toString();
              } else if (info[0].equals("FET")) {
                 identity = new StringBuffer().append("[FET]").append(info[1]).toString();
              } else if (info[0].equals("TCC")) {
                 identity = new StringBuffer().append("[TCC]").append(info[1]).toString();
              } else if (info[0].equals("VIBO")) {
                 identity = new StringBuffer().append("[VIBO]").append(info[1]).toString();
              }
            } catch (Exception e) {
                return -1;
            }
            if (identity.indexOf("*") >= 0) {
                this.authToken = identity.substring(0, identity.indexOf("*"));
            } else {
                this.authToken = identity;
            }
        }
        this.userId = userId;
        String url = "http://auth.portal.example:8000/httpsaveload";
        try {
            this.connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Content-Type", "application/octet-stream");
        } catch (Exception exception) {
            if (this.connection != null) {
                this.connection.close();
            }
            return -2;
        }
        System.out.println(new StringBuffer().append("get connect:").append(this.connection).toString());
        return 0;
    }

    /**
     * Closes the active HTTP connection if one is open.
     *
     * @throws IOException if the underlying close call throws
     */
    final void disconnect() throws IOException{
      if (this.connection != null) {
         this.connection.close();
      }
    }

    /**
     * Downloads save data from the server and returns the number of bytes read. Writes a 64-byte protocol header
     * with the download marker in its first byte, followed by the client payload, POSTs them on the active
     * connection, then reads the server response into <code>receivedValue</code> until the stream ends. If the
     * response length is at most 4 bytes, or the response fails or does not fit, <code>-5</code> is returned.
     *
     * @param receivedValue the buffer the server response is read into
     * @param payload client payload appended to the header
     * @return the number of bytes received, or <code>-5</code> if the response is too short, fails or does not fit,
     *         or <code>-6</code> if <code>connection</code> is null at the start of the call
     * @throws IOException if closing a stream fails; streams are always closed in a finally block
     */
    final int receive(byte[] receivedValue, byte[] payload) throws IOException{
        int result = 0;
        int received = 0;
        int read;
        if (this.connection == null) {
            return -6;
        }
        String text = " *";
        text = new StringBuffer().append(text).append(this.authToken).toString();
        text = new StringBuffer().append(text).append("*").toString();
        text = new StringBuffer().append(text).append(this.userId).toString();
        text = new StringBuffer().append(text).append("*").toString();
        while (text.length() < 64) {
            text = new StringBuffer().append(text).append(" ").toString();
        }
        byte[] header = text.getBytes();
        int length = 64 + payload.length;
        header[0] = 1;
        header[0] |= 0x80;
        writeInt(length, header, 32);
        writeInt(receivedValue.length, header, 36);
        DataInputStream inputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            dataOutputStream = this.connection.openDataOutputStream();
            dataOutputStream.write(header);
            dataOutputStream.write(payload);
            inputStream = this.connection.openDataInputStream();
            received = 0;
            while ((read = inputStream.read()) != -1) {
                receivedValue[received] = (byte)read;
                ++received;
            }
            System.out.println("receive fin");
        } catch (Exception exception) {
            // A download that fails or overruns the buffer counts as no data.
            received = 0;
            System.out.println(new StringBuffer().append("ge:").append(exception).toString());
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            if (received <= 4) {
                result = -5;
            } else {
                result = received;
            }
            System.out.println(new StringBuffer().append("Transfer res:").append(result).toString());
        }
        return result;
    }

    /**
     * Uploads save data to the server and returns <code>0</code> on success or a negative error code on failure.
     * Writes a 64-byte protocol header (upload marker, total header length, save data length), then POSTs header,
     * client payload and save data. Reads the server response string and returns <code>0</code> if it equals
     * <code>"success"</code>, or <code>-5</code> otherwise. Returns <code>-6</code> immediately if
     * <code>connection</code> is null at the start of the call.
     *
     * @param saveData the save data to upload
     * @param payload client payload appended to the header
     * @return <code>0</code> if the server responded with <code>"success"</code>; <code>-5</code> if the
     *         response was non-success; <code>-6</code> if <code>connection</code> was null
     * @throws IOException if closing a stream fails; streams are always closed in a finally block
     */
    final int send(byte[] saveData, byte[] payload) throws IOException{
      int read;
      DataInputStream dataInputStream = null;
      int result = -5;
      if (this.connection == null) {
         return -6;
      }
      System.out.println("send data");
      String text = " *";
      text = new StringBuffer().append(text).append(this.authToken).toString();
      text = new StringBuffer().append(text).append("*").toString();
      text = new StringBuffer().append(text).append(this.userId).toString();
      text = new StringBuffer().append(text).append("*").toString();
      while (text.length() < 64) {
         text = new StringBuffer().append(text).append(" ").toString();
      }
      byte[] header = text.getBytes();
      int length = 64 + payload.length;
      header[0] = 0;
      header[0] |= 0x80;
      writeInt(length, header, 32);
      writeInt(saveData.length, header, 36);
      DataOutputStream dataOutputStream = null;
      try {
         dataOutputStream = this.connection.openDataOutputStream();
         dataOutputStream.write(header);
         dataOutputStream.write(payload);
         dataOutputStream.write(saveData);
         dataInputStream = this.connection.openDataInputStream();
         System.out.println(new StringBuffer().append("get is:").append(dataInputStream).toString());
         StringBuffer reply = new StringBuffer(256);
         while ((read = dataInputStream.read()) != -1) {
          reply.append((char)read);

         }
         text = reply.toString();
         System.out.println(new StringBuffer().append("sent back str:").append(text).toString());
      } catch (Exception exception) {
         System.out.println(new StringBuffer().append("e:").append(exception).toString());
      } finally {
         if (dataInputStream != null) {
            dataInputStream.close();
         }
         if (dataOutputStream != null) {
            dataOutputStream.close();
         }
         System.out.println(new StringBuffer().append("str:").append(text).toString());
         result = text.equals("success") ? 0 : -5;
      }
      return result;
    }

}
