package com.amazon.support.channels;

import com.amazon.support.exceptions.ErrorException;

import java.nio.ByteBuffer;

/**
 * Receives the bytes a socket channel reads.
 */
public interface ISocketChannelReadCallback
{
    /**
     * Called with the plain bytes read, between the buffer's position and limit. The buffer is
     * reused once the call returns, so bytes that are kept must be copied.
     *
     * @param data The bytes read.
     * @throws ErrorException When the bytes cannot be handled; the channel's read fails with it.
     */
    void onRead(ByteBuffer data) throws ErrorException;
}
