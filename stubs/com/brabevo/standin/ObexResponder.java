package com.brabevo.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for a Bluetooth device's OBEX File Transfer service, which can't be had here: it answers the
 * requests that arrive on an RFCOMM socket's streams over a local folder that the run names. Written from the
 * requests the app sends (ObexFtpSession, ObexInputStream, ObexOutputStream): connect, setpath (root, into a
 * folder, creating it when asked, up), get of the folder listing or of a file (in 1 KB parts), put (a file, or
 * without a body a delete), the move/rename action, abort and disconnect. Piped streams (as Robolectric's
 * socket has) fail while the thread that last used the other end has ended, so a failed read or write is tried
 * again until a live one comes; interrupt() ends the responder.
 */
public class ObexResponder extends Thread {
    private final File root;
    private final DataInputStream in;
    private final OutputStream out;
    private File dir;
    private byte[] get;
    private final ByteArrayOutputStream put = new ByteArrayOutputStream();

    public ObexResponder(File root, InputStream in, OutputStream out) {
        this.root = root;
        this.dir = root;
        this.in = new DataInputStream(in);
        this.out = out;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                answer();
            } catch (IOException e) {
                pause();
            }
        }
    }

    private void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            interrupt();
        }
    }

    private void answer() throws IOException {
        int opcode = in.read();
        byte[] packet = new byte[in.readUnsignedShort() - 3];
        in.readFully(packet);
        // The headers follow the opcode's own fields: version, flags and size for connect, flags and constants for setpath.
        int i = opcode == 0x80 ? 4 : opcode == 0x85 ? 2 : 0;
        String name = null, type = null, dest = null;
        int action = -1;
        boolean body = false;
        while (i < packet.length) {
            int id = packet[i] & 0xff;
            int length = (id & 0xc0) == 0x80 ? 2 : (id & 0xc0) == 0xc0 ? 5 : (packet[i + 1] & 0xff) << 8 | packet[i + 2] & 0xff;
            if (id == 0x01) {
                name = new String(packet, i + 3, Math.max(length - 5, 0), StandardCharsets.UTF_16BE);
            } else if (id == 0x15) {
                dest = new String(packet, i + 3, Math.max(length - 5, 0), StandardCharsets.UTF_16BE);
            } else if (id == 0x94) {
                action = packet[i + 1];
            } else if (id == 0x42) {
                type = new String(packet, i + 3, length - 4, StandardCharsets.US_ASCII);
            } else if (id == 0x48 || id == 0x49) {
                body = true;
                put.write(packet, i + 3, length - 3);
            }
            i += length;
        }
        switch (opcode) {
            case 0x80: // connect: OBEX 1.0, 2 KB packets, connection id 1
                reply(0xa0, 0x10, 0, 0x08, 0, 0xcb, 0, 0, 0, 1);
                break;
            case 0x85: // setpath
                File target = (packet[0] & 1) != 0 ? dir.getParentFile() : name == null || name.isEmpty() ? root : new File(dir, name);
                if ((packet[0] & 2) == 0 && name != null) {
                    target.mkdir();
                }
                if (!target.isDirectory() || !target.getPath().startsWith(root.getPath())) {
                    reply(0xc4);
                    break;
                }
                dir = target;
                reply(0xa0);
                break;
            case 0x03:
            case 0x83: // get: a new one or the next part of the one under way
                if (get == null && "x-obex/folder-listing".equals(type)) {
                    get = listing().getBytes(StandardCharsets.UTF_8);
                } else if (get == null) {
                    File file = new File(dir, name);
                    if (!file.isFile()) {
                        reply(0xc4);
                        break;
                    }
                    get = Files.readAllBytes(file.toPath());
                }
                int n = Math.min(get.length, 1024);
                byte[] part = new byte[6 + n];
                part[0] = (byte) (n == get.length ? 0xa0 : 0x90);
                part[1] = (byte) (part.length >> 8);
                part[2] = (byte) part.length;
                part[3] = (byte) (n == get.length ? 0x49 : 0x48);
                part[4] = (byte) ((n + 3) >> 8);
                part[5] = (byte) (n + 3);
                System.arraycopy(get, 0, part, 6, n);
                get = n == get.length ? null : Arrays.copyOfRange(get, n, get.length);
                send(part);
                break;
            case 0x02: // put, more to come
                reply(0x90);
                break;
            case 0x82: // put: a file, or a delete when there is no body at all
                File file = new File(dir, name);
                if (!body) {
                    reply(file.delete() ? 0xa0 : 0xc4);
                } else {
                    Files.write(file.toPath(), put.toByteArray());
                    put.reset();
                    reply(0xa0);
                }
                break;
            case 0x86: // action: move/rename (action 1) of Name to DestName, in the current folder
                if (action != 1) {
                    reply(0xd1);
                    break;
                }
                File from = new File(dir, name);
                reply(!from.exists() ? 0xc4 : dest != null && !dest.isEmpty() && from.renameTo(new File(dir, dest)) ? 0xa0 : 0xc0);
                break;
            case 0x81: // disconnect
            case 0xff: // abort
                get = null;
                put.reset();
                reply(0xa0);
                break;
            default:
                reply(0xd1);
        }
    }

    private String listing() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<folder-listing version=\"1.0\">\n");
        for (File f : dir.listFiles()) {
            String name = f.getName().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
            xml.append(f.isDirectory() ? "<folder name=\"" + name + "\"/>\n"
                    : "<file name=\"" + name + "\" size=\"" + f.length() + "\"/>\n");
        }
        return xml.append("</folder-listing>\n").toString();
    }

    /** A response of the code and the given bytes. */
    private void reply(int code, int... rest) throws IOException {
        byte[] packet = new byte[3 + rest.length];
        packet[0] = (byte) code;
        packet[2] = (byte) packet.length;
        for (int i = 0; i < rest.length; i++) {
            packet[3 + i] = (byte) rest[i];
        }
        send(packet);
    }

    private void send(byte[] packet) {
        while (!isInterrupted()) {
            try {
                out.write(packet);
                out.flush();
                return;
            } catch (IOException e) {
                pause();
            }
        }
    }
}
