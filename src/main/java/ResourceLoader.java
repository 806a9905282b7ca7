/*
 * Finds numbered resources through an index table of six-byte entries read from the JAR, then
 * reads each one from a .pak bundled in the JAR, a .pak fetched over HTTP, or records saved
 * earlier in the resource store. The streaming state is static and shared. loadResource scans the
 * table, reopens a .pak only when the file number changes, and sets size for the matched entry.
 * The two-argument constructor then reads exactly size bytes plus one separator byte into a new
 * instance. Resources must therefore be requested in the order they sit in their .pak, and web
 * data is copied into the store as it is read. Instance readers walk data with a moving position.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    /**
     * Indica se é arquivo interno ou via web.
     */
    public static int mode = 0;

    /**
     * Slot atual.
     */
    public static int slot = -1;

    /**
     * Banco atual.
     */
    public static int bank = -1;

    /**
     * Armazena o índice do arquivo aberto por último.
     */
    public static int loadIndex = -1;

    /**
     * Ídice do arquivo atual.
     */
    public static int fileIndex = 0;

    /**
     * Armazena a conexão com o arquivo.
     */
    public static InputConnection connection;

    /**
     * Armazena a stream de leitura.
     */
    public static InputStream stream;

    /**
     * Indica se os dados devem ser lidos do armazenamento interno.
     */
    public static boolean fromStore;

    /**
     * Armazena o tamanho do registro atual.
     */
    public static int size;

    /**
     * Caminho do arquivo web.
     */
    public static String url;

    /**
     * Tabela de índices.
     */
    public static byte[] indexTable;

    /**
     * Tamanho do arquivo indexTable.
     */
    public static int indexTableSize;

    /**
     * Tamanho dos dados do registro atual.
     */
    public int dataLength;

    /**
     * Armazena os dados do registro atual.
     */
    public byte[] data;

    /**
     * Posição atual.
     */
    public int position;

    public ResourceLoader() {
    }

    /**
     * Must run before any loadResource call; with an empty table, loadResource leaves size at 0
     * and opens nothing, and a read failure leaves the table unset.
     */
    public static void loadTable() {
        try {
            InputStream is = ResourceLoader.class.getResourceAsStream("/Res.ifo");
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[128];
            int read;
            while ((read = is.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            baos.close();
            is.close();
            indexTable = baos.toByteArray();
            indexTableSize = indexTable.length;
            baos = null;
            buffer = null;
            System.gc();
        } catch (IOException ex) {
        }
        fromStore = false;
    }

    public static boolean isDownloaded() {
        // A single saved record is enough to count as downloaded, and that switches web resources
        // to store mode in loadResource.
        if (MainCanvas.resourceStore.count() > 0) {
            return true;
        }
        return false;
    }

    public static boolean isWebResource(int resIndex, int bankIndex) {
        int mode = 0;
        if (indexTableSize > 0) {
            for (int i = 0; i < indexTableSize / 6; i++) {
                // Entry layout: byte 0 is the mode (1 for web), byte 1 the .pak file number, byte
                // 2 the bank, byte 3 the slot, and bytes 4 and 5 the size.
                mode = indexTable[i * 6 + 0] & 0xff;
                if ((indexTable[i * 6 + 2] & 0xff) == bankIndex &&
                        (indexTable[i * 6 + 3] & 0xff) == resIndex) {
                    break;
                }
            }
        }

        return mode == 1;
    }

    public static void setBaseUrl(String url) {
        ResourceLoader.url = url;
    }

    public static void loadResource(int resIndex, int bankIndex, boolean inGrid) {

        size = 0;
        if (indexTableSize > 0) {
            // Every entry scanned, up to and including the match, overwrites the static fields, so
            // after a match they describe that entry.
            for (int i = 0; i < indexTableSize / 6; i++) {
                mode = indexTable[i * 6 + 0] & 0xff;
                ResourceLoader.fileIndex = indexTable[i * 6 + 1] & 0xff;
                bank = indexTable[i * 6 + 2] & 0xff;
                slot = indexTable[i * 6 + 3] & 0xff;
                // Size is little-endian: bytes 0x10 and 0x02 give 16 + 512 = 528.
                size = (indexTable[i * 6 + 4] & 0xff) + ((indexTable[i * 6 + 5] & 0xff) << 8);

                if ((indexTable[i * 6 + 2] & 0xff) == bankIndex
                        && (indexTable[i * 6 + 3] & 0xff) == resIndex) {

                    // The file is reopened only when the matched entry is in a different .pak than
                    // the last one, so later entries in the same file continue from the current
                    // stream position.
                    if (ResourceLoader.loadIndex != ResourceLoader.fileIndex) {
                        ResourceLoader.loadIndex = ResourceLoader.fileIndex;
                        if (mode == 1) {//modo web
                            // With no connection open and any record already saved, store mode is
                            // chosen and no stream is opened.
                            if (isDownloaded() && connection == null) {//ao carregar os recursos externos deve acessar primeiro os dados armazenados
                                fromStore = true;
                            } else {

                                try {
                                    if (stream != null) {
                                        stream.close();
                                    }
                                    if (connection != null) {
                                        connection.close();
                                    }
                                    System.gc();

                                    connection = (InputConnection) Connector.open(url + "/Res" + ResourceLoader.fileIndex + ".pak", Connector.READ, true);
                                    if (connection instanceof HttpConnection) {
                                        // Get a response
                                        ((HttpConnection) connection).setRequestMethod(HttpConnection.GET);
                                        ((HttpConnection) connection).setRequestProperty("Connection", "Close");
                                        int responseCode = ((HttpConnection) connection).getResponseCode();
                                        // Status codes 200 to 206 open the stream and set
                                        // imageReady. Any other code, or an IOException, clears
                                        // imageReady and returns before anything is read.
                                        if ((responseCode >= 200) && (responseCode <= 206)) {
                                            stream = connection.openInputStream();
                                            MainCanvas.imageReady = true;
                                        } else {
                                            connection.close();
                                            MainCanvas.imageReady = false;
                                            return;
                                        }
                                    }

                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                    MainCanvas.imageReady = false;
                                    return;
                                }
                            }
                        } else {
                            try {
                                if (stream != null) {
                                    stream.close();
                                }
                                System.gc();
                                stream = ResourceLoader.class.getResourceAsStream("/Res" + ResourceLoader.fileIndex + ".pak");
                                MainCanvas.imageReady = true;

                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }

                        }
                    }
                    try {
                        // When inGrid is false the entry's bytes are used up here instead of by
                        // the constructor. A web download is saved to the store and a bundled
                        // entry is skipped, and both also consume the trailing separator byte so
                        // the stream stays aligned with the next entry.
                        if (!inGrid) {
                            if (mode == 1 && !fromStore) {
                                if (size > 0) {
                                    byte[] data;
                                    data = new byte[size];
                                    try {
                                        for (int s = 0; s < size; s++) {
                                            data[s] = (byte) stream.read();
                                        }
                                        // Records are keyed by MainCanvas.cursor -
                                        // MainCanvas.lastCursor + 1, the same key the constructor
                                        // reads with, so those fields must match between saving
                                        // and reading.
                                        MainCanvas.resourceStore.saveRecord(MainCanvas.cursor - MainCanvas.lastCursor + 1, data);
                                        stream.skip(1);
                                    } catch (IOException ex) {
                                        
                                        ex.printStackTrace();
                                        MainCanvas.imageReady = false;
                                    }
                                    data = null;
                                }
                            } else {
                                if (!fromStore) {
                                    stream.skip(size + 1);
                                }
                            }
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Forgets the open file and store mode and closes both handles, so the next loadResource
     * reopens its .pak.
     */
    public static void reset() {
        loadIndex = -1;
        fromStore = false;
        try {
            if (stream != null) {
                stream.close();
            }
            stream = null;
            if (connection != null) {
                connection.close();
            }
            connection = null;
            System.gc();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lê o recurso atual da stream ou do armazenamento interno.
     */
    public ResourceLoader(int resIndex, int type) {
        // In store mode, size and dataLength come from the stored record's length. Otherwise size
        // bytes are read from the shared stream and one separator byte is skipped.
        if (fromStore) {
            data = MainCanvas.resourceStore.readRecord(MainCanvas.cursor - MainCanvas.lastCursor + 1);
            size = data.length;
            dataLength = size;
        } else {
            // With size 0 no array is allocated and data stays null.
            if (size > 0) {
                data = new byte[size];
            }
            dataLength = size;
            try {
                for (int s = 0; s < size; s++) {
                    data[s] = (byte) stream.read();
                }
                stream.skip(1);
                // Web resources are also saved under the cursor-derived key, which is what lets
                // later loads switch to store mode.
                if (mode == 1) {
                    MainCanvas.resourceStore.saveRecord(MainCanvas.cursor - MainCanvas.lastCursor + 1, data);
                }
            } catch (IOException ex) {
                // A read failure clears imageReady, which is the only sign the data is incomplete.
                MainCanvas.imageReady = false;
            }
        }
        position = 0;
    }

    /**
     * Libera recursos do objeto.
     */
    public final void clear() {
        // Also zeroes the static size, so a constructor call made before the next loadResource
        // produces an empty loader.
        position = 0;
        data = null;
        size = 0;
    }

    /**
     * Reinicia a posição de leitura dos dados para o começo.
     */
    public final void rewind() {
        position = 0;
    }

    /**
     * Lê o conteúdo de uma imagem.
     *
     * @return Nova instância da classe Image.
     */
    public final Image getImage() {
        return Image.createImage(data, 0, dataLength);
    }

    /**
     * Lê o tamanho total do recurso.
     *
     * @return Tamanho em bytes do recurso.
     */
    public final int getSize() {
        return dataLength;
    }

    /**
     * Lê um Short da posição atual.
     */
    public final int readShort() {
        int result = 0;

        // Shorts are little-endian: bytes 0x34 then 0x12 give 0x1234, and position advances by 2.
        result = (data[position + 1] & 0xff) << 8 | data[position] & 0xff;
        position += 2;

        return result;
    }

    public final byte readByte() {
        byte result = data[position];
        position++;
        return result;
    }

    /**
     * Lê um array de bytes de tamanho fixo.
     */
    public final byte[] readBytes(int length) {
        byte[] result = new byte[length];

        // Copies length bytes starting at position, so the caller must know that many bytes
        // remain.
        for (int i = position; i < position + length; i++) {
            result[i - position] = data[i];
        }
        position += length;

        return result;
    }

    /**
     * Lê um array de bytes até encontrar um caracter de quebra de linha.
     */
    public final byte[] readLine() {
        int length = 0;

        // Scans to the next CR or the end of data, and position skips only the CR, so a following
        // LF becomes the first byte of the next line.
        for (int i = position; i < dataLength && data[i] != '\r'; i++) {
            length++;
        }

        byte[] result = new byte[length];

        for (int i = 0; i < length; i++) {
            result[i] = data[position + i];
        }
        position += length + 1;
        return result;
    }

    /**
     * Lê um array de bytes até encontrar um caracter de quebra de linha.
     */
    public final byte[] readLineCrlf() {
        int length = 0;

        // Uses the same scan as readLine but skips two bytes after the text for a CRLF pair; for
        // "12\r\n" it returns "12" and moves position by 4.
        for (int i = position; i < dataLength && data[i] != '\r'; i++) {
            length++;
        }

        byte[] result = new byte[length];

        for (int i = 0; i < length; i++) {
            result[i] = data[position + i];
        }
        position += length + 2;

        return result;
    }

    /**
     * Lê uma sequência de caracteres até encontrar uma quebra de linha.
     */
    public final char[] readChars() {
        int length = 0;

        // A line ends at a CR byte followed by a zero byte, which is a UTF-16 little-endian CR, so
        // length counts only the text bytes.
        for (int i = position; i < dataLength && (data[i] != '\r' || data[i + 1] != (byte) 0); i++) {
            length++;
        }

        // Each byte pair becomes one char with the low byte first, so 0x41 then 0x00 gives 'A'; an
        // odd length drops the last byte.
        char[] result = new char[length >> 1];

        for (int i = 0; i < result.length << 1; i += 2) {
            result[i >> 1] = (char) ((data[position + i] & 0xff) + ((data[position + i + 1] & 0xff) << 8));
        }
        // Skips the text plus four bytes, the UTF-16 CR and LF.
        position += length + 4;

        return result;
    }

}
