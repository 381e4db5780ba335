/*
 * Holds a session id's bytes, cloned on the way in and out, so callers never share the stored
 * array.
 */
package com.ibm.jsse2;

/*
 * A session id: up to 32 bytes chosen by the server.
 */
final class SessionId {

    private final byte[] id;

    SessionId(byte[] id) {
        this.id = id.clone();
    }

    int length() {
        return id.length;
    }

    byte[] getId() {
        return id.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < id.length; i++) {
            // Bytes print unsigned, so 0xFF shows as 255.
            sb.append(i == 0 ? "" : ", ").append(id[i] & 0xFF);
        }
        return sb.append("}").toString();
    }
}
