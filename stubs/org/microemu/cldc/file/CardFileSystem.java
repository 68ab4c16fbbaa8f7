package org.microemu.cldc.file;

// A stand-in for the phone's file system (JSR-75), not part of the program: MicroEmulator 2.0.4's
// FileConnection.openOutputStream(offset) cuts the file at the offset before it writes, where JSR-75
// writes over the bytes in place (and appends when the offset is at or past the end). The program's
// record stores rewrite records in the middle of their files, so with MicroEmulator's behaviour a
// store loses everything after a changed record. This is MicroEmulator's file system with that one
// call as JSR-75 has it; start MicroEmulator with --impl org.microemu.cldc.file.CardFileSystem.

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;

public final class CardFileSystem extends FileSystem {

	public void registerImplementation(Map parameters) {
		super.registerImplementation(parameters);
		final String fsRoot = (String) parameters.get("fsRoot");
		ImplFactory.registerGCF("file", new FileSystemConnectorImpl(fsRoot) {
			public Connection open(String name, int mode, boolean timeouts) throws IOException {
				if (!name.startsWith("file://")) {
					throw new IOException("Invalid Protocol " + name);
				}
				return new FileSystemFileConnection(fsRoot, name.substring("file://".length()), this) {
					public OutputStream openOutputStream(long byteOffset) throws IOException {
						if (byteOffset < 0) {
							throw new IllegalArgumentException("negative offset");
						}
						final RandomAccessFile out = new RandomAccessFile(file(this), "rw");
						out.seek(Math.min(byteOffset, out.length()));
						return new OutputStream() {
							public void write(int b) throws IOException {
								out.write(b);
							}

							public void write(byte[] b, int off, int len) throws IOException {
								out.write(b, off, len);
							}

							public void close() throws IOException {
								out.close();
							}
						};
					}
				};
			}
		});
	}

	private static File file(FileSystemFileConnection connection) throws IOException {
		try {
			Field field = FileSystemFileConnection.class.getDeclaredField("file");
			field.setAccessible(true);
			File file = (File) field.get(connection);
			if (!file.isFile()) {
				throw new IOException("File does not exist");
			}
			return file;
		} catch (NoSuchFieldException e) {
			throw new IOException(e.toString());
		} catch (IllegalAccessException e) {
			throw new IOException(e.toString());
		}
	}
}
