/*
 * Serves a session's decoded packets through a remote pull interface, one per readBuffer call
 * while the session plays. After the last packet it rewinds the session and reports completion.
 */
package org.welmetra.android.clip;

import org.welmetra.android.client.IDataSource;

class ClipFeeder extends IDataSource.Stub {
    final ClipSession session;

    ClipFeeder(ClipSession session) {
        this.session = session;
    }

    @Override
    public byte[] readBuffer() {
        byte[] inst = null;
        if(session.playing && session.decoder != null &&
                session.packetIndex <= session.packetTotal) {
            inst = session.decoder.decode(session.stream);
            ++session.packetIndex;
            // With packetTotal 2, the calls at index 0, 1 and 2 each decode a packet, and the
            // third one triggers the rewind.
            if(session.packetIndex > session.packetTotal) {
                session.rewind();
                session.manager.sendCompletion(session.requestCode);
            }
        }
        return inst;
    }

    @Override
    public byte[] readRange(int startAddr, int numBytes) {
        return null; //not supported
    }

}
