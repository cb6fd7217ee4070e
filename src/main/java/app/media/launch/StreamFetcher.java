/*
 * Reads the title that an ICY audio stream embeds between blocks of audio data. fetch() asks for
 * metadata with the Icy-MetaData request header. It skips the number of audio bytes the server
 * gives in its icy-metaint header, reads one length byte and then that many 16-byte blocks, and
 * takes the StreamTitle value from them. readFully does both reads. getTitle() returns whatever
 * the last fetch() stored.
 */
package app.media.launch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamFetcher {
    private final String url;
    private String title = "";

    public StreamFetcher(String url) {
        this.url = url;
    }

    /**
     * Reads the stream's current ICY title. The title's bytes are kept as ISO-8859-1 chars, so the
     * caller can pick the charset. Failures throw.
     */
    public void fetch() throws IOException {
        // Cleared first, so a fetch that returns early or throws leaves an empty title rather than
        // the previous one.
        title = "";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            String metaInt = connection.getHeaderField("icy-metaint");
            // A stream without metadata has no title
            if (metaInt == null) {
                return;
            }
            InputStream stream = connection.getInputStream();
            readFully(stream, Integer.parseInt(metaInt.trim()));
            // One byte gives the metadata size in 16-byte units: a byte of 2 means 32 bytes
            // follow. A byte of 0 reads nothing, so no match is found and the title stays empty.
            int length = stream.read();
            if (length < 0) {
                throw new IOException("Stream ended before metadata");
            }
            String metadata = new String(readFully(stream, length * 16), "ISO-8859-1");
            // Non-greedy, so the group ends at the first "';" after StreamTitle='.
            Matcher matcher = Pattern.compile("StreamTitle='(.*?)';").matcher(metadata);
            if (matcher.find()) {
                title = matcher.group(1).trim();
            }
        } finally {
            connection.disconnect();
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Loops because read() may return fewer bytes than asked, taking at most 4096 per call, and
     * throws if the stream ends before count bytes. A count of 0 returns an empty array.
     */
    private static byte[] readFully(InputStream stream, int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(count);
        byte[] buffer = new byte[4096];
        while (count > 0) {
            int read = stream.read(buffer, 0, Math.min(buffer.length, count));
            if (read < 0) {
                throw new IOException("Stream ended early");
            }
            bytes.write(buffer, 0, read);
            count -= read;
        }
        return bytes.toByteArray();
    }
}
