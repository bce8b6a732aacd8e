/*
 * Wraps the ends of Java pipes so that the death of the thread on the other end is waited out
 * rather than failing. In retries its reads and Out retries its writes, each after the 10 ms pause
 * from pause(). An interrupt during that pause becomes an IOException, which is the only way out
 * of In's otherwise endless retries.
 */
package com.obvovan.ptouch.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ends of Java pipes that join the printer stand-in to the library's threads: a pipe fails while
 * the thread that last used its other end is gone, and the library reads and writes from threads
 * that come and go.
 */
final class Pipes {
    private Pipes() {
    }

    /** A pipe's reading end that waits while its writing thread is gone: the library writes from several. */
    static class In extends InputStream {
        private final InputStream pipe;

        In(InputStream pipe) {
            this.pipe = pipe;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (true) {
                try {
                    return pipe.read(b, off, len);
                } catch (IOException e) {
                    // PipedInputStream throws these two messages when its last writing thread has
                    // ended; reading again lets a later writing thread feed the pipe, while any
                    // other IOException still ends the read.
                    if (!e.getMessage().equals("Write end dead") && !e.getMessage().equals("Pipe broken")) {
                        throw e;
                    }
                    pause();
                }
            }
        }
    }

    /** A pipe's writing end that waits until the library's next reading thread has started. */
    static class Out extends OutputStream {
        private final OutputStream pipe;

        Out(OutputStream pipe) {
            this.pipe = pipe;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            for (int tries = 0; ; tries++) {
                try {
                    pipe.write(b, off, len);
                    return;
                } catch (IOException e) {
                    // Only a dead reading thread is waited for, and only for about 500 pauses of
                    // 10 ms, roughly 5 seconds, before the error is passed on.
                    if (!e.getMessage().equals("Read end dead") || tries > 500) {
                        throw e;
                    }
                    pause();
                }
            }
        }
    }

    private static void pause() throws IOException {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
