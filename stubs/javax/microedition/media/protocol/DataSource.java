/*
 * Stand-in for the phone's runtime (JSR-135 MMAPI, javax.microedition.media.protocol), which
 * MicroEmulator's jars lack. The application's data sources extend it and
 * Manager.createPlayer(DataSource) plays them.
 */
package javax.microedition.media.protocol;

import java.io.IOException;

import javax.microedition.media.Controllable;

public abstract class DataSource implements Controllable {

    public DataSource(String locator) {
    }

    public abstract String getContentType();

    public abstract void connect() throws IOException;

    public abstract void disconnect();

    public abstract void start() throws IOException;

    public abstract void stop() throws IOException;

    public abstract SourceStream[] getStreams();
}
