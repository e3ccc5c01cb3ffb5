package app.dispatch;

import java.nio.ByteBuffer;

/**
 * Rewrites 16-bit samples so each output group holds the input channels listed in the mapping, in
 * mapping order.
 */
public final class ChannelRemapper extends s.e_2 {
    public int[] mapping;
    public int[] activeMapping;

    @Override
    public final void d(ByteBuffer byteBuffer) {
        int[] channels = this.activeMapping;
        // Throws NullPointerException when no mapping is active, before i() or after k().
        channels.getClass();
        int position = byteBuffer.position();
        int limit = byteBuffer.limit();
        // Sized as whole input steps times this.c.d, so a trailing partial step gets no room.
        ByteBuffer output = l(((limit - position) / this.b.d) * this.c.d);
        while (position < limit) {
            for (int i : channels) {
                // Samples are two bytes, so mapping {2,0} reads byte offsets 4 and then 0 of each
                // step.
                output.putShort(byteBuffer.getShort((i * 2) + position));
            }
            position += this.b.d;
        }
        // Marks the whole input as consumed.
        byteBuffer.position(limit);
        output.flip();
    }

    @Override
    public final void i() {
        this.activeMapping = this.mapping;
    }

    @Override
    public final void k() {
        this.activeMapping = null;
        this.mapping = null;
    }

    @Override
    public final s.b_2 h(s.b_2 inputFormat) throws s.c_2 {
        int[] channels = this.mapping;
        if (channels == null) {
            return s.b_2.e;
        }
        if (inputFormat.c != 2) {
            throw new s.c_2(inputFormat);
        }
        int length = channels.length;
        int channelCount = inputFormat.b;
        // A different channel count is a change even when the entries are in order.
        boolean changed = length != channelCount;
        int index = 0;
        while (index < channels.length) {
            int channel = channels[index];
            if (channel < channelCount) {
                boolean updated = changed | (channel != index);
                index++;
                changed = updated;
            } else {
                throw new s.c_2(inputFormat);
            }
        }
        // Only an identity mapping of the same width reports s.b_2.e.
        return changed ? new s.b_2(inputFormat.a, channels.length, 2) : s.b_2.e;
    }
}
