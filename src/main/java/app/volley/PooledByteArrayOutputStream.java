/*
 * Collects written bytes in a buffer leased from a Volley ByteArrayPool instead of allocating new
 * arrays. The constructor takes the first buffer. Each write first swaps in a larger pooled array
 * when the bytes would not fit. Close hands the current buffer back to the pool. The pool
 * reference is kept for the stream's whole lifetime because growing both takes buffers from it and
 * returns them.
 */
package app.volley;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * <p>Replacement for {@link ByteArrayOutputStream} that uses a {@link ByteArrayPool}.</p>
 * <p>Callers should use {@link #close()} or {@link #finalize()} in their code to return
 * the instance to the ByteArrayPool. Otherwise it is up to the garbage collector.</p>
 */
public class PooledByteArrayOutputStream extends ByteArrayOutputStream
{
    /** The ByteArrayPool from which a buffer is received. */
    private final ByteArrayPool pool;

    /**
     * Gets a buffer from the ByteArrayPool.
     *
     * @param pool ByteArrayPool
     * @param size The initial buffer size, at least 256 bytes are requested
     */
    public PooledByteArrayOutputStream(ByteArrayPool pool, int size)
    {
        this.pool = pool;
        // buf is a reference of ByteArrayOutputStream
        buf = pool.getBuf(Math.max(size, 256));
    }

    /**
     * Replaces the buffer with a larger one from the pool if the given number of bytes
     * does not fit into the current buffer.
     *
     * @param minCapacity number of bytes that are about to be written
     */
    private void ensureCapacity(int minCapacity)
    {
        // the bytes still fit into the current buffer
        if (count + minCapacity <= buf.length)
            return;

        // The needed total is doubled. With count 300 and 100 incoming bytes the request is 800
        // bytes, so a run of small writes does not force a new buffer each time.
        int newCapacity = (count + minCapacity) * 2;
        // grow the capacity
        byte[] newBuf = pool.getBuf(newCapacity);
        // now copy the currently filled buffer
        System.arraycopy(buf, 0, newBuf, 0, count);
        // The old array goes back to the pool only after its filled bytes are copied out, since
        // the pool may hand that array to someone else right away.
        pool.returnBuf(buf);
        // set the new buffer as current buffer
        buf = newBuf;
    }

    /**
     * Return the buffer to the pool.
     *
     * @throws IOException See {@link ByteArrayOutputStream#close()}
     */
    @Override
    public void close() throws IOException
    {
        pool.returnBuf(buf);
        // Cleared so the array now owned by the pool is no longer reachable through this stream.
        buf = null;
        super.close();
    }

    /**
     * Return the buffer to the pool.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void finalize()
    {
        pool.returnBuf(buf);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void write(int oneByte)
    {
        // Growth runs before the superclass write, so ByteArrayOutputStream already has room and
        // does not allocate an array of its own.
        ensureCapacity(1);
        super.write(oneByte);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void write(byte[] buffer, int offset, int len)
    {
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }
}
