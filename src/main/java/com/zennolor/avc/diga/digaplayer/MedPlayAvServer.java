/*
 * Relays one media stream to a local player: it listens on a loopback port, accepts a single
 * connection, reads the requested path, fetches the stream that path encodes from a remote HTTP
 * server and serves it back as a chunked video/mp2ts response. Callers run init() to bind the
 * port, hand the player the URL from getAvserServerUrl(), start() the thread and end it with
 * exit(). run() handles the request on this thread; processRequest() starts a DataReader that
 * fills a shared IncomingBuffer with 20-packet blocks and a DataWriter that drains it into one
 * HTTP chunk per 188-byte transport stream packet. Each worker reports its final status back to
 * the server and posts failures to medPlayAvServerThreadMessageHandler, which stops the other
 * worker. The overall outcome goes to the handler passed to the constructor.
 */
package com.zennolor.avc.diga.digaplayer;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.zennolor.avc.diga.digaplayer.MedPlayAvServer_Error.avServerError;
import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.medPlayMessageCode;
import com.zennolor.avc.diga.digaplayer.SharedObjectsApp.medPlayMessageTransmitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;

public class MedPlayAvServer extends Thread {
    private static final String TAG = MedPlayAvServer.class.getSimpleName();

    /**
     * Each queued block holds 20 units of 192 bytes (3840 data bytes) plus one flag byte at index
     * BIG_BUF_DATA_SIZE. The reader sets the flag to 0 for a data block and to 1 for the
     * end-of-stream marker, and the writer stops on any nonzero flag.
     */
    private final int BIG_BUF_SIZE = (192 * 20) + 1;
    private final int BIG_BUF_DATA_SIZE = (192 * 20);
    /**
     * Queue capacity in blocks: 120 blocks of 3840 data bytes let the reader run up to 460800
     * bytes ahead of the writer before put() blocks.
     */
    private final int BIG_BUF_SIZE_AMOUNT = 120;
    /**
     * Priority applied by setWriterPriorityLow(); on the 1 to 10 Thread scale it is below the
     * MAX_PRIORITY that processRequest() gives the writer on most devices.
     */
    private final int WRITER_THREAD_PRIORITY = 8;

    /**
     * Overall outcome returned by getAvserverErrorStatus(); set by init() on a bind failure and by
     * run() from the result of processRequest() or from an accept() failure.
     */
    private avServerError medPlayAVserverError = avServerError.AVSERVER_NO_ERROR;

    /**
     * volatile because exit() clears it from another thread, and the loop at the end of run() must
     * see that write in order to return.
     */
    private volatile boolean isRunning = true;
    /**
     * Set by exit() or setInShutdown(). While true, run() posts no outcome messages, the writer
     * logs write failures at debug level, the start-up wait in processRequest() ends, and the
     * retry loop in receiveDigaInputStream() stops.
     */
    private boolean inShutdown = false;
    private InputStream digaInputStream = null;
    private Socket digaSocket = null;
    private Handler medPlayMessageHandler = null;
    private ServerSocket medPlayServerSocket = null;
    private Socket medPlaySocket = null;
    private OutputStream medPlayOutputstream = null;
    private String medPlayRequestURL = null;
    private int medPlayServerSocketPort = 0;
    private InputStream medPlayInputStream = null;
    private DataReader digaDataReader = null;
    private DataWriter digaDataWriter = null;
    private IncomingBuffer dataBuffer = null;
    private MedPlay_Message messageToMedPlay = null;
    private avServerError dataReaderErrorStatus = avServerError.AVSERVER_NO_ERROR;
    private avServerError dataWriterErrorStatus = avServerError.AVSERVER_NO_ERROR;
    /**
     * Numeric code that run() sends when processRequest() returns AVSERVER_ERROR_STREAM_START:
     * either the integer from the remote server's custom error header or one of the fixed values
     * that receiveDigaInputStream() stores at its failure points.
     */
    private int receiveDigaInputStreamErrorValue = 0;

    /**
     * Receives failure reports from the two workers. A Handler built with no arguments binds to
     * the Looper of the thread that constructs this server, so handleMessage runs there and not on
     * either worker. An AVSERVER_ERROR from the writer stops the reader, and one from the reader
     * stops the writer, so a failing side does not leave the other running alone.
     */
    Handler medPlayAvServerThreadMessageHandler = new Handler() {
        public void handleMessage(Message msg) {

            // The value is the avServerError name that a worker's sentMessage() stores under
            // MedPlayAvServerDataWriter or MedPlayAvServerDataReader; a missing key yields null
            // and skips that branch.
            String medPlayAvServerDataWriterByEnum = msg.getData().getString(medPlayMessageTransmitter.MedPlayAvServerDataWriter.toString());
            String medPlayAvServerDataReaderByEnum = msg.getData().getString(medPlayMessageTransmitter.MedPlayAvServerDataReader.toString());
            obtainMessage(0);

            if (medPlayAvServerDataWriterByEnum != null) {
                Log.d(TAG, "medPlayAvServerDataWriterByEnum message: " + medPlayAvServerDataWriterByEnum);
                if (medPlayAvServerDataWriterByEnum.equals(avServerError.AVSERVER_ERROR.toString())) {
                    Log.d(TAG, "AVSERVER_ERROR");
                    if (digaDataReader != null)
                        digaDataReader.finishStreaming();
                } else {
                    Log.d(TAG, "ignore");
                }
            }

            if (medPlayAvServerDataReaderByEnum != null) {
                Log.d(TAG, "medPlayAvServerDataReaderByEnum message: " + medPlayAvServerDataReaderByEnum);
                if (medPlayAvServerDataReaderByEnum.equals(avServerError.AVSERVER_ERROR.toString())) {
                    Log.d(TAG, "AVSERVER_ERROR");
                    if (digaDataWriter != null)
                        digaDataWriter.finishStreaming();
                } else {
                    Log.d(TAG, "ignore");
                }
            }
        }
    };

    /**
     * 30-second value set as both connection timeout and socket timeout in the HttpParams of each
     * upstream attempt.
     */
    private final int TIMEOUT = 30 * 1000;
    /**
     * Raised before and lowered after each synced packet in DataWriter.run(), so it reads 1 while
     * a packet is being handled; the writer resets it to 0 when it ends, which also covers a write
     * that threw before the decrement.
     */
    public int cntWriting = 0;

    /**
     * Wraps every failure of IncomingBuffer.put() and take(), so both worker loops handle queue
     * errors in one catch, including a wait ended by the interrupt in finishStreaming().
     */
    class BufferException extends Exception {
        private static final long serialVersionUID = 1L;

        public BufferException() {
        }

        public BufferException(String msg) {
            super(msg);
        }
    }

    /**
     * The thread is a daemon, so it does not keep the process alive. The given handler is where
     * run() reports the stream outcome through messageToMedPlay.
     */
    public MedPlayAvServer(Handler medPlayMessageHandler) {
        Log.d(TAG, "MedPlayAvServer()");
        this.setDaemon(true);
        this.medPlayMessageHandler = medPlayMessageHandler;
        messageToMedPlay = new MedPlay_Message(medPlayMessageHandler);
        Log.d(TAG, "MedPlayAvServer() exit");
    }

    /**
     * Bounded FIFO of blocks shared by one DataReader, the producer, and one DataWriter, the
     * consumer. put() blocks while 120 blocks are queued and take() blocks while the queue is
     * empty; an interrupt ends either wait with a BufferException.
     */
    public class IncomingBuffer {
        private static final String TAG = "IncomingBuffer";
        /**
         * The true argument makes the queue grant access to blocked threads in FIFO order.
         */
        private BlockingQueue<byte[]> inBuffer = new ArrayBlockingQueue<byte[]>(BIG_BUF_SIZE_AMOUNT, true);

        public int getSize() {
            return inBuffer.size();
        }

        /**
         * Stores a copy because DataReader refills the same bigBuf array for every block; queuing
         * the array itself would let later reads overwrite blocks the writer has not yet sent. A
         * null block fails in clone() and, like every other failure here, becomes BufferException.
         */
        @SuppressWarnings("unchecked")
        public void put(byte[] myObj) throws BufferException {
            try {
                inBuffer.put(myObj.clone());
            } catch (InterruptedException e) {
                Log.d(TAG, "InterruptedException()" + e);
                throw new BufferException();
            } catch (ClassCastException e) {
                Log.d(TAG, "ClassCastException()" + e);
                throw new BufferException();
            } catch (NullPointerException e) {
                Log.d(TAG, "NullPointerException()" + e);
                throw new BufferException();
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "IllegalArgumentException()" + e);
                throw new BufferException();
            }
        }

        /**
         * Waits until a block is available; the returned array is the private copy made by put().
         */
        public byte[] take() throws BufferException {
            byte[] myObj = null;
            try {
                myObj = inBuffer.take();
            } catch (InterruptedException e) {
                Log.d(TAG, "InterruptedException()" + e);
                throw new BufferException();
            }
            return myObj;
        }
    }

    // only valid after a successful init()
    public String getAvserServerUrl() {
        Log.d(TAG, "getAvserServerUrl()");
        return "http://localhost:" + medPlayServerSocketPort + "/";
    }

    /**
     * Port 0 lets the system pick a free port, which getLocalPort() reads back. The address
     * restricts the listener to loopback, so only local clients can connect, and a backlog of 0
     * selects the platform default. On failure medPlayServerSocket stays null and the error status
     * is set. run() calls accept() on this socket, so init() must succeed before start().
     */
    public void init() {
        Log.d(TAG, "init()");
        try {
            medPlayServerSocket = new ServerSocket(medPlayServerSocketPort,
                    0, InetAddress.getByName("localhost"));
            medPlayServerSocketPort = medPlayServerSocket.getLocalPort();
            Log.d(TAG, "returned port #: " + medPlayServerSocketPort);
        } catch (UnknownHostException e) {
            Log.e(TAG, "error init medplayServerSocket: ", e);
            medPlayAVserverError = avServerError.AVSERVER_ERROR;
        } catch (IOException e) {
            Log.e(TAG, "error init medplayServerSocket: ", e);
            medPlayAVserverError = avServerError.AVSERVER_ERROR;
        }
    }

    /**
     * Consumer thread: writes the HTTP response header, then forwards each queued block as one
     * chunk per transport stream packet until it takes an end marker or finishStreaming() is
     * called. Its finally block runs on every path, writing the terminating chunk and reporting
     * its status to the server.
     */
    public class DataWriter extends Thread {
        private static final String TAG = "DataWriter";
        /**
         * Chunked encoding requires this size line to give the length of the data that follows, so
         * it is tied to the 188-byte write in writeChunk(). CRLF closes each chunk and also the
         * body in writeChunkEnd().
         */
        private final byte[] CHUNK_HEADER = {98, 99, 13, 10};
        private final byte[] CRLF = {13, 10};
        private IncomingBuffer streamBuffer = null;
        /**
         * Holds one 192-byte unit copied from the current block: a 4-byte prefix followed by a
         * 188-byte transport stream packet that starts at offset 4.
         */
        private byte[] outBufStreamData = new byte[192];
        private OutputStream medplayOutputstream = null;
        private byte[] streamDataPacket = null;
        /**
         * Set by finishStreaming() from another thread or by run() itself; checked between units
         * and before each write in writeChunk().
         */
        private boolean finishStreaming = false;
        /**
         * Stays true until run() has finished its finally block; read through
         * getStreamingStatus().
         */
        private boolean streamingStatus = true;
        private avServerError dataWriterErrorState = avServerError.AVSERVER_NO_ERROR;
        private Handler medPlayAvServerMessageHandler = null;
        private MedPlay_Message messageToMedPlayAvServer = null;
        private MedPlayAvServer medPlayAvServer = null;
        private boolean isWriting = false;

        /**
         * Errors are posted to the given handler under the MedPlayAvServerDataWriter key, and the
         * final status is reported back through medPlayAvServer.
         */
        public DataWriter(IncomingBuffer streamBuffer, OutputStream medplayOutputstream, Handler medPlayAvServerMessageHandler, MedPlayAvServer medPlayAvServer) {
            Log.d(TAG, "DataWriter()");
            this.setDaemon(true);
            this.streamBuffer = streamBuffer;
            this.medplayOutputstream = medplayOutputstream;
            this.medPlayAvServer = medPlayAvServer;
            this.medPlayAvServerMessageHandler = medPlayAvServerMessageHandler;
            messageToMedPlayAvServer = new MedPlay_Message(this.medPlayAvServerMessageHandler);
            Log.d(TAG, "DataWriter() exit");
        }

        /**
         * Runs in four steps: the header, the block loop, the terminating chunk in finally, and
         * the status report. Each BufferException and WriteChunkException turns into
         * AVSERVER_ERROR rather than ending the thread without cleanup.
         */
        public void run() {
            Log.d(TAG, "run()");

            try {
                // A failed header sets finishStreaming, so the loop is skipped, but the finally
                // block still calls writeChunkEnd() and reports AVSERVER_ERROR.
                if (writeChunkHeader() == avServerError.AVSERVER_NO_ERROR) {
                    Log.d(TAG, "writeChunkHeader() sucessfully");
                } else {
                    Log.d(TAG, "writeChunkHeader() error !!!");
                    finishStreaming = true;
                    dataWriterErrorState = avServerError.AVSERVER_ERROR;
                }
                while (!finishStreaming) {
                    // Blocks until the reader queues a block; an interrupt from finishStreaming()
                    // turns this wait into BufferException.
                    streamDataPacket = streamBuffer.take();
                    // Flag byte 0 marks a data block. The reader's end marker carries 1 and ends
                    // the loop without any of its data bytes being forwarded.
                    if (streamDataPacket[BIG_BUF_DATA_SIZE] == 0) {
                        int srcPos = 0;
                        // Steps through the 20 units of the block: srcPos runs 0, 192, …, 3648,
                        // and after the twentieth copy it equals 3840, which ends the loop.
                        while (srcPos != BIG_BUF_DATA_SIZE) {
                            if (finishStreaming)
                                break;

                            // Copies one unit so that writeChunk() can send its packet from
                            // offsets 4 to 191 of outBufStreamData.
                            System.arraycopy(streamDataPacket, srcPos, outBufStreamData, 0, 192);
                            srcPos += 192;

                            // 71 (0x47) is the transport stream sync byte
                            if (outBufStreamData[4] == 71) {
                                cntWriting++;
                                // packets with PID 0x001E are not forwarded
                                if (outBufStreamData[6] == 0x1E) {
                                    // The 13-bit PID is the low five bits of byte 5 followed by
                                    // byte 6, so both parts must match for PID 0x001E. For
                                    // example, byte 5 = 0x41 and byte 6 = 0x1E give PID 0x011E,
                                    // which is forwarded.
                                    if ((outBufStreamData[5] & 0x1f) == 0x00) {
                                        Log.d(TAG, "0x1E Found");
                                    } else {
                                        isWriting = true;
                                        writeChunk();
                                    }
                                } else {
                                    isWriting = true;
                                    writeChunk();
                                }
                                isWriting = false;
                                cntWriting--;
                            } else if (outBufStreamData[4] != 71) {
                                // A unit without the sync byte at offset 4 is dropped whole. The
                                // next unit is still read at the following 192-byte boundary, with
                                // no search for a new sync position.
                                Log.d(TAG, "Case B: Packet droped out of sync full packet");
                            } else {
                                Log.d(TAG, "Case C: Ignore");
                            }
                        }
                    } else {
                        // Any nonzero flag ends streaming, and the data bytes of this block are
                        // not forwarded.
                        finishStreaming = true;
                    }
                }
                Log.d(TAG, "Streaming finished !!!");
            } catch (BufferException e) {
                Log.e(TAG, "BufferException");
                dataWriterErrorState = avServerError.AVSERVER_ERROR;
            } catch (WriteChunkException e) {
                Log.e(TAG, "WriteChunkException");
                dataWriterErrorState = avServerError.AVSERVER_ERROR;
            } finally {
                Log.d(TAG, "execute finally of while loop");
                // Reset here because a WriteChunkException skips the decrement after writeChunk().
                cntWriting = 0;
                // Ends the chunked body on every exit path, including stop requests and write
                // errors, so the player sees the end of the body whenever its stream is still
                // writable. A failure here also marks the writer as failed.
                if (writeChunkEnd() == avServerError.AVSERVER_ERROR) {
                    Log.d(TAG, "could not write end of chunk !!!");
                    dataWriterErrorState = avServerError.AVSERVER_ERROR;
                }
                // The status is stored on the server before streamingStatus drops, so
                // processRequest() reads it after join(). Only an error is also posted to the
                // thread handler, which then stops the reader.
                medPlayAvServer.setDataWriterErrorStatus(dataWriterErrorState);
                if (dataWriterErrorState == avServerError.AVSERVER_ERROR) {
                    sentMessage(dataWriterErrorState);
                }
                streamingStatus = false;
            }
            Log.d(TAG, "run() exit");
        }

        /**
         * Called from other threads. The flag stops the loops at their next check, and the
         * interrupt wakes a take() blocked on an empty queue.
         */
        public void finishStreaming() {
            Log.d(TAG, "finishStreaming()");
            finishStreaming = true;
            this.interrupt();
        }

        public boolean getStreamingStatus() {
            return streamingStatus;
        }

        class WriteChunkException extends Exception {
            private static final long serialVersionUID = 1L;

            public WriteChunkException() {
            }

            public WriteChunkException(String msg) {
                super(msg);
            }
        }

        /**
         * Posts the error name under the MedPlayAvServerDataWriter key, which
         * medPlayAvServerThreadMessageHandler checks before stopping the reader.
         */
        private void sentMessage(avServerError messageToSent) {
            Log.d(TAG, "sentMessageError(), " + messageToSent);
            messageToMedPlayAvServer.sentMessage(medPlayMessageTransmitter.MedPlayAvServerDataWriter, messageToSent.toString());
        }

        /**
         * Writes the status line from BasicHttpResponse (HTTP/1.1 200 OK), then the chunked and
         * video/mp2ts headers and the blank line. It flushes so that the player receives the
         * header before any data. Chunked transfer encoding takes the place of a Content-Length
         * header.
         */
        private avServerError writeChunkHeader() {
            Log.d(TAG, "writeChunkHeader()");
            if (medplayOutputstream == null) {
                Log.d(TAG, "medplay_outputstream == null");
                return avServerError.AVSERVER_ERROR;
            }
            StringBuilder headStr = new StringBuilder();
            HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "OK");
            headStr.append(response.getStatusLine()).append("\r\n");
            headStr.append("Transfer-Encoding: chunked").append("\r\n");
            headStr.append("Content-Type: video/mp2ts").append("\r\n");
            headStr.append("\r\n"); //End of HTTP_HEADER
            byte[] headerData = headStr.toString().getBytes();

            try {
                medplayOutputstream.write(headerData, 0, headerData.length);
                medplayOutputstream.flush();
            } catch (IOException e) {
                Log.e(TAG, "case a, IOException: " + e);
                return avServerError.AVSERVER_ERROR;
            }
            return avServerError.AVSERVER_NO_ERROR;
        }

        /**
         * Sends the packet held in outBufStreamData as one chunk: the size line, bytes 4 to 191,
         * then CRLF, flushing after each write. finishStreaming is checked before each write, so a
         * stop request can end output partway through a chunk, after which writeChunkEnd()
         * follows. The method returns quietly when stopping or when no stream is set.
         */
        public void writeChunk() throws WriteChunkException {
            if (!finishStreaming) {
            } else
                return;
            if (medplayOutputstream != null) {
            } else
                return;
            try {
                if (!finishStreaming) {
                    medplayOutputstream.write(CHUNK_HEADER, 0, CHUNK_HEADER.length);
                    medplayOutputstream.flush();
                }

                if (!finishStreaming) {
                    medplayOutputstream.write(outBufStreamData, 4, 188);
                    medplayOutputstream.flush();
                }

                if (!finishStreaming) {
                    medplayOutputstream.write(CRLF, 0, CRLF.length);
                    medplayOutputstream.flush();
                }
            } catch (IOException e) {
                // exit() closes the player connection during shutdown, so an IOException there is
                // logged at debug level rather than as an error; either way the writer stops.
                if (!inShutdown) {
                    Log.e(TAG, "case a, IOException: " + e);
                } else {
                    Log.d(TAG, "case a, IOException: " + e);
                }
                throw new WriteChunkException();
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "case b, IndexOutOfBoundsException: " + e);
                throw new WriteChunkException();
            }
        }

        /**
         * Writes the last-chunk line, Integer.toHexString(0) followed by CRLF, and then an empty
         * line, which together end a chunked body. Returns AVSERVER_ERROR if no stream was set or
         * the write fails.
         */
        public avServerError writeChunkEnd() {
            Log.d(TAG, "writeChunkEnd()");
            if (medplayOutputstream != null) {
            } else
                return avServerError.AVSERVER_ERROR;

            StringBuilder temp = new StringBuilder();
            temp.append(Integer.toHexString(0)).append("\r\n");
            byte[] buffer = temp.toString().getBytes();
            try {
                medplayOutputstream.write(buffer, 0, buffer.length);
                medplayOutputstream.write(CRLF, 0, CRLF.length);
                medplayOutputstream.flush();
            } catch (IOException e) {
                Log.e(TAG, "case a, IOException: " + e);
                return avServerError.AVSERVER_ERROR;
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "case b, IndexOutOfBoundsException: " + e);
                return avServerError.AVSERVER_ERROR;
            }
            return avServerError.AVSERVER_NO_ERROR;
        }
    }

    /**
     * Producer thread: reads the upstream body into 3840-byte blocks and queues each one with flag
     * 0. In its finally block it queues an end marker with flag 1, unless the queue itself failed,
     * and then reports its status.
     */
    public class DataReader extends Thread {
        private static final String TAG = "DataReader";
        private IncomingBuffer streamBuffer = null;
        private InputStream digaIS = null;
        private boolean finishStreaming = false;
        private boolean streamingStatus = true;
        /**
         * bigCount is the size of the last read into bigBuf, bigCountTemp the size of the last
         * top-up read into bigBufTemp, and bigCountFinal the number of bytes gathered so far in a
         * short block.
         */
        private int bigCount = 0;
        private int bigCountTemp = 0;
        private int bigCountFinal = 0;
        /**
         * Reused for every block; IncomingBuffer.put() copies it, so refilling it does not change
         * blocks already queued. The extra byte at index 3840 holds the flag.
         */
        private byte[] bigBuf = new byte[BIG_BUF_SIZE];
        private byte[] bigBufTemp = new byte[BIG_BUF_SIZE];
        private avServerError dataReaderErrorState = avServerError.AVSERVER_NO_ERROR;
        private Handler medPlayAvServerMessageHandler = null;
        private MedPlay_Message messageToMedPlayAvServer = null;
        private MedPlayAvServer medPlayAvServer = null;
        /**
         * Set when put() fails; the finally block then skips queuing the end marker.
         */
        private Boolean bufferException = false;

        public DataReader(IncomingBuffer streamBuffer, InputStream digaIS, Handler medPlayAvServerMessageHandler, MedPlayAvServer medPlayAvServer) {
            Log.d(TAG, "DataReader()");
            this.setDaemon(true);
            this.streamBuffer = streamBuffer;
            this.digaIS = digaIS;
            this.medPlayAvServer = medPlayAvServer;
            this.medPlayAvServerMessageHandler = medPlayAvServerMessageHandler;
            messageToMedPlayAvServer = new MedPlay_Message(this.medPlayAvServerMessageHandler);
            Log.d(TAG, "DataReader() exit");
        }

        public void run() {
            Log.d(TAG, "run()");
            try {
                if (digaIS != null) {
                    // read() may return fewer bytes than requested, so a short first read is
                    // topped up below until the block holds exactly 3840 bytes. A return of -1
                    // ends the loop.
                    while (((finishStreaming == false)
                            && (bigCount = digaIS.read(bigBuf, 0, BIG_BUF_DATA_SIZE)) != -1)) {
                        if (bigCount == -1) {
                            finishStreaming = true;
                            break;
                        }
                        // Example: a first read of 1000 bytes leaves 2840 to fill. Top-up reads of
                        // 2000 and 840 bytes into bigBufTemp are copied to offsets 1000 and 3000,
                        // which brings bigCountFinal to 3840 and makes the block full.
                        if (bigCount < BIG_BUF_DATA_SIZE) {
                            bigCountFinal = bigCount;
                            if (digaIS == null) {
                                finishStreaming = true;
                                dataReaderErrorState = avServerError.AVSERVER_ERROR;
                                break;
                            }
                            while (!finishStreaming && bigCountFinal < BIG_BUF_DATA_SIZE
                                    && (bigCountTemp = digaIS.read(bigBufTemp, 0, BIG_BUF_DATA_SIZE - bigCountFinal)) != -1) {
                                if (bigCountTemp == -1) {
                                    finishStreaming = true;
                                    break;
                                }
                                System.arraycopy(bigBufTemp, 0, bigBuf, bigCountFinal, bigCountTemp);
                                bigCountFinal += bigCountTemp;
                            }
                            // Leaves the outer loop on end of stream or a stop request. Partial
                            // bytes stay in bigBuf and go out only inside the end marker, whose
                            // data the writer does not forward.
                            if (finishStreaming || bigCountTemp == -1) {
                                break;
                            }
                            bigCount = BIG_BUF_DATA_SIZE;
                        }
                        // Flag 0 marks a data block for the writer; put() blocks here while the
                        // queue already holds 120 blocks.
                        bigBuf[BIG_BUF_DATA_SIZE] = 0x00;
                        if (streamBuffer != null) {
                            streamBuffer.put(bigBuf);
                        } else {
                            finishStreaming = true;
                            continue;
                        }
                    }

                } else {
                    dataReaderErrorState = avServerError.AVSERVER_ERROR;
                }
                Log.d(TAG, "reading finished !!!");
            } catch (SocketTimeoutException e) {
                Log.e(TAG, "case a, SocketTimeoutException: " + e);
                dataReaderErrorState = avServerError.AVSERVER_ERROR;
            } catch (SocketException e) {
                Log.e(TAG, "case b, SocketException: " + e);
                dataReaderErrorState = avServerError.AVSERVER_ERROR;
            } catch (IOException e) {
                // Any other IOException counts as an error only if no stop was requested first.
                if (!finishStreaming) {
                    dataReaderErrorState = avServerError.AVSERVER_ERROR;
                    Log.e(TAG, "case c, IOException: " + e);
                } else {
                    Log.d(TAG, "case c, IOException: " + e);
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "case d, IndexOutOfBoundsException: " + e);
                dataReaderErrorState = avServerError.AVSERVER_ERROR;
            } catch (BufferException e) {
                Log.e(TAG, "case e, BufferException: " + e);
                bufferException = true;
                dataReaderErrorState = avServerError.AVSERVER_ERROR;
            } finally {
                // The end marker reuses bigBuf with flag 1, so the writer leaves its loop after
                // the last data block instead of waiting in take() until it is interrupted.
                bigBuf[BIG_BUF_DATA_SIZE] = 0x01; //End of stream
                if ((streamBuffer != null) && (bufferException == false)) {
                    try {
                        streamBuffer.put(bigBuf);
                    } catch (BufferException e) {
                        Log.d(TAG, "ringBuffer.put: " + e);
                        dataReaderErrorState = avServerError.AVSERVER_ERROR;
                    }
                } else {
                    Log.d(TAG, "end of stream info not written to buffer");
                }
                // The status goes to the server before streamingStatus drops. An error is also
                // posted to the thread handler, which then stops the writer.
                medPlayAvServer.setDataReaderErrorStatus(dataReaderErrorState);
                if (dataReaderErrorState == avServerError.AVSERVER_ERROR) {
                    sentMessage(dataReaderErrorState);
                }
                streamingStatus = false;
            }
            Log.d(TAG, "run exit");
        }

        /**
         * Sets the flag that is checked before each read and interrupts the thread, which wakes a
         * put() blocked on a full queue.
         */
        public void finishStreaming() {
            Log.d(TAG, "finishStreaming()");
            finishStreaming = true;
            this.interrupt();
            Log.d(TAG, "finishStreaming() exit");
        }

        public boolean getStreamingStatus() {
            return streamingStatus;
        }

        /**
         * Posts the error name under the MedPlayAvServerDataReader key, which
         * medPlayAvServerThreadMessageHandler checks before stopping the writer.
         */
        private void sentMessage(avServerError messageToSent) {
            Log.d(TAG, "sentMessageError(), " + messageToSent);
            messageToMedPlayAvServer.sentMessage(medPlayMessageTransmitter.MedPlayAvServerDataReader, messageToSent.toString());
        }
    }

    /**
     * Serves one player connection: accept() blocks until the player connects or until exit()
     * closes the server socket. processRequest() then runs the whole stream on this thread, and
     * its result chooses the message sent to the constructor's handler.
     */
    public void run() {
        Log.d(TAG, "run()");
        try {
            Socket clientSocket = medPlayServerSocket.accept();
            clientSocket.setKeepAlive(true);
            setMedPlaySocket(clientSocket);
            Log.d(TAG, "connect");
            avServerError processResult = processRequest();
            // NO_ERROR sends MedPlayAvserverStreamFinish and AVSERVER_ERROR sends
            // MedPlayAvserverStreamError. AVSERVER_ERROR_STREAM_START sends the numeric code
            // stored by receiveDigaInputStream() instead of a message code.
            if (processResult == avServerError.AVSERVER_NO_ERROR) {
                sentMessage(medPlayMessageCode.MedPlayAvserverStreamFinish);
            } else if (processResult == avServerError.AVSERVER_ERROR) {
                Log.e(TAG, "processRequest() returend with error AVSERVER_ERROR");
                medPlayAVserverError = avServerError.AVSERVER_ERROR;
                sentMessage(medPlayMessageCode.MedPlayAvserverStreamError);
            } else if (processResult == avServerError.AVSERVER_ERROR_STREAM_START) {
                Log.e(TAG, "processRequest() returend with error AVSERVER_ERROR_STREAM_START");
                medPlayAVserverError = avServerError.AVSERVER_ERROR_STREAM_START;
                sentMessage(getReceiveDigaInputStreamErrorValue());
            }
            Log.d(TAG, "after processRequest()");
        } catch (IOException e) {
            Log.e(TAG, "run(): " + e);
            medPlayAVserverError = avServerError.AVSERVER_ERROR;
            sentMessage(medPlayMessageCode.MedPlayAvserverStreamError);
        }
        // Runs until exit() clears the volatile isRunning, so this thread ends only after exit().
        while (isRunning) {
        }
        Log.d(TAG, "leave run()");
    }

    /**
     * Runs the stream from start to end: it parses the player's request line, opens the upstream
     * stream, places a new IncomingBuffer between a new DataReader and DataWriter, starts both and
     * joins them. AVSERVER_ERROR_STREAM_START comes only from receiveDigaInputStream(); other
     * failures and either worker's error give AVSERVER_ERROR.
     */
    private avServerError processRequest() throws IllegalStateException,
            IOException {
        Log.d(TAG, "processRequest()");
        Socket client = getMedPlaySocket();

        if (client == null) {
            Log.d(TAG, "client == null");
            return avServerError.AVSERVER_ERROR;
        }
        if (processRequestURL(client) == avServerError.AVSERVER_NO_ERROR) {
            Log.d(TAG, "processRequestURL() sucessfully");
        } else {
            Log.d(TAG, "processRequestURL() error !!!");
            return avServerError.AVSERVER_ERROR;
        }
        avServerError receiveResult = receiveDigaInputStream();
        if (receiveResult == avServerError.AVSERVER_NO_ERROR) {
            Log.d(TAG, "receiveDigasInputStream() sucessfully");
        } else {
            Log.d(TAG, "receiveDigasInputStream() error !!!");
            // The upstream socket may already be open when a later step failed, so it is closed
            // before returning.
            closeDigaSocket();
            return receiveResult;
        }
        if (getDigaIS() == null) {
            Log.d(TAG, "digaIS == null");
            return avServerError.AVSERVER_ERROR;
        }

        try {
            // The player socket's output carries the chunked response that DataWriter writes.
            setMedPlayOS(client.getOutputStream());
        } catch (IOException e) {
            Log.e(TAG, "case a, IOException: " + e);
            return avServerError.AVSERVER_ERROR;
        }

        // A new buffer for each request, shared only by this reader and writer; both post to
        // medPlayAvServerThreadMessageHandler and report back to this server.
        dataBuffer = new IncomingBuffer();
        digaDataReader = new DataReader(dataBuffer, getDigaIS(), medPlayAvServerThreadMessageHandler, this);
        digaDataWriter = new DataWriter(dataBuffer, getMedPlayOS(), medPlayAvServerThreadMessageHandler, this);

        if (digaDataReader == null) {
            Log.d(TAG, "digaDataReader == null");
            return avServerError.AVSERVER_ERROR;
        }

        if (digaDataWriter == null) {
            Log.d(TAG, "dataWriter == null");
            return avServerError.AVSERVER_ERROR;
        }
        // The reader starts first and the writer starts only after this delay, so the queue
        // already holds data when draining begins. The delay is 6000 ms on the device model
        // checked below when the API level is above 19, and 3000 ms otherwise.
        int timeToSleep = 3000;
        try {
            digaDataReader.start();
            // On that model the writer also keeps its inherited priority. Elsewhere it runs at
            // MAX_PRIORITY, which setWriterPriorityLow() can lower later.
            if (Build.VERSION.SDK_INT > 19 && Build.MODEL.equals("Nexus 10")) {
                timeToSleep = 6000;
            } else {
                digaDataWriter.setPriority(Thread.MAX_PRIORITY);
            }
            try {
                Thread.sleep(timeToSleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            digaDataWriter.start();
        } catch (IllegalThreadStateException e) {
            Log.d(TAG, "Threads could not be started, exit");
            return avServerError.AVSERVER_ERROR;
        }
        while (!digaDataReader.isAlive() && !digaDataWriter.isAlive() && !inShutdown) ;
        Log.d(TAG, "start streaming!!!!!!");
        // Joins the reader first and then the writer. The writer normally ends on the reader's end
        // marker or on the stop that an error report triggers.
        if (digaDataReader != null) {
            try {
                digaDataReader.join();
            } catch (InterruptedException e) {
                Log.d(TAG, "digaDataReader.join():" + e);
                return avServerError.AVSERVER_ERROR;
            }
        }
        if (digaDataWriter != null) {
            try {
                digaDataWriter.join();
            } catch (InterruptedException e) {
                Log.d(TAG, "dataWriter.join():" + e);
                return avServerError.AVSERVER_ERROR;
            }
        }
        // Reader errors are checked first, but both lead to the same AVSERVER_ERROR. The statuses
        // are current here because each worker stored its own before ending and join() waited for
        // that.
        if (getDataReaderErrorStatus() == avServerError.AVSERVER_ERROR) {
            Log.d(TAG, "getDataReaderErrorStatus() == AVSERVER_ERROR");
            return avServerError.AVSERVER_ERROR;
        }
        if (getDataWriterErrorStatus() == avServerError.AVSERVER_ERROR) {
            Log.d(TAG, "getDataWriterErrorStatus() == AVSERVER_ERROR");
            return avServerError.AVSERVER_ERROR;
        }
        Log.d(TAG, "processRequest() exit");
        return avServerError.AVSERVER_NO_ERROR;
    }

    private avServerError processRequestURL(Socket client) {
        Log.d(TAG, "processRequestURL()");
        if (client == null) {
            Log.d(TAG, "client == null");
            return avServerError.AVSERVER_ERROR;
        }
        Log.d(TAG, "get Medplay Request");
        BufferedReader bReader = null;
        String phrase;
        try {
            setMedPlayIS(client.getInputStream());
            bReader = new BufferedReader(new InputStreamReader(getMedPlayIS()), 8192);
            phrase = bReader.readLine();
        } catch (IOException e) {
            Log.e(TAG, "BufferedReader: ", e);
            return avServerError.AVSERVER_ERROR;
        }
        if (phrase == null) {
            Log.i(TAG, "no connection");
            return avServerError.AVSERVER_ERROR;
        }
        StringTokenizer st = new StringTokenizer(phrase);
        st.nextToken(); //first  token
        String requestUrl = st.nextToken(); //second token
        requestUrl = requestUrl.substring(1);
        Log.d(TAG, requestUrl);
        setDigaRequestUrl(requestUrl);
        return avServerError.AVSERVER_NO_ERROR;
    }

    private avServerError receiveDigaInputStream() {
        Log.d(TAG, "receiveDigaInputStream()");
        HttpResponse response = null;
        String phrase = getDigaRequestUrl();
        if (phrase == null) {
            Log.d(TAG, "phrase == null");
            // Codes stored for run() to send: 9202 at connection and HTTP exchange failures, and
            // 9009 for a missing path, a missing or unreadable body, or a second non-200 reply
            // without the error header.
            setReceiveDigaInputStreamErrorValue(9009);
            return avServerError.AVSERVER_ERROR_STREAM_START;
        }
        String[] sepString = phrase.split("[:]");
        String realUrl = "http:" + sepString[1] + ":" + sepString[2];

        // Each attempt builds fresh params, processors, context and socket. A non-200 reply
        // carrying the custom error header returns at once with its value. Without that header the
        // socket is closed and the request retried, and a second such reply at i == 1 returns
        // AVSERVER_ERROR, so at most two requests are made.
        for (int i = 0; ; i++) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT);
            HttpConnectionParams.setStaleCheckingEnabled(params, false);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpProtocolParams.setUserAgent(params, "HttpComponents/1.1");
            HttpProtocolParams.setUseExpectContinue(params, true);

            // During preProcess() these interceptors add the standard request headers, such as
            // Host, Connection and User-Agent.
            BasicHttpProcessor httpproc = new BasicHttpProcessor();
            httpproc.addInterceptor(new RequestContent());
            httpproc.addInterceptor(new RequestTargetHost());
            httpproc.addInterceptor(new RequestConnControl());
            httpproc.addInterceptor(new RequestUserAgent());
            httpproc.addInterceptor(new RequestExpectContinue());

            HttpRequestExecutor httpexecutor = new HttpRequestExecutor();
            HttpContext context = new BasicHttpContext(null);

            Log.d(TAG, "sepString[1].substring(2): " + sepString[1].substring(2));
            Log.d(TAG, "sepString[2].substring(0, 5): " + sepString[2].substring(0, 5));
            Log.d(TAG, "host");
            // substring(2) strips "//" from the host, and the port is the text up to the path's "/".
            HttpHost host = new HttpHost(sepString[1].substring(2), Integer.parseInt(sepString[2].substring(0, sepString[2].indexOf('/'))));

            Log.d(TAG, "after host");
            DefaultHttpClientConnection conn = new DefaultHttpClientConnection();
            context.setAttribute(ExecutionContext.HTTP_CONNECTION, conn);
            context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, host);

            try {
                // The socket is opened directly to the parsed host and port and then bound to the
                // HttpCore connection, so the stream bytes later come from this socket, which
                // closeDigaConnection() and closeDigaSocket() close.
                setDigaSocket(new Socket(host.getHostName(), host.getPort()));
            } catch (UnknownHostException e) {
                Log.e(TAG, "case a, Socket(): " + e);
                setReceiveDigaInputStreamErrorValue(9202);
                return avServerError.AVSERVER_ERROR_STREAM_START;
            } catch (SocketTimeoutException e) {
                Log.e(TAG, "case b, SocketTimeoutException: " + e);
                setReceiveDigaInputStreamErrorValue(9202);
                return avServerError.AVSERVER_ERROR_STREAM_START;
            } catch (SocketException e) {
                Log.e(TAG, "case c, SocketException: " + e);
                setReceiveDigaInputStreamErrorValue(9202);
                return avServerError.AVSERVER_ERROR_STREAM_START;
            } catch (IOException e) {
                Log.e(TAG, "case d, Socket(): " + e);
                setReceiveDigaInputStreamErrorValue(9202);
                return avServerError.AVSERVER_ERROR_STREAM_START;
            }
            Log.d(TAG, "after Socket()");

            if (getDigaSocket() == null) {
                Log.d(TAG, "getDigaSocket() == null");
                return avServerError.AVSERVER_ERROR_STREAM_START;
            }

            try {
                conn.bind(getDigaSocket(), params);
            } catch (IOException e) {
                Log.e(TAG, "conn.bind(): " + e);
                setReceiveDigaInputStreamErrorValue(9202);
                return avServerError.AVSERVER_ERROR_STREAM_START;
            }
            Log.d(TAG, "after conn.bind()");

            Log.d(TAG, "realURL:" + realUrl);
            BasicHttpRequest request = new BasicHttpRequest("GET", realUrl);
            String timeSeek = sepString[3];
            // TimeSeekRange.dlna.org with npt=12- asks the server to deliver from play time 12 to
            // the end; transferMode Streaming and getcontentFeatures are DLNA request headers.
            String time = "npt=" + timeSeek + "-";
            request.setHeader("TimeSeekRange.dlna.org", time);
            request.setHeader("transferMode.dlna.org", "Streaming");
            request.setHeader("getcontentFeatures.dlna.org", "1");
            request.setHeader("Accept", "*/*");
            request.setHeader("Accept-Encoding", "identity");
            request.setHeader("Connection", "keep-alive");

            try {
                httpexecutor.preProcess(request, httpproc, context);
            } catch (HttpException e) {
                Log.e(TAG, "1, httpexecutor.preProcess(): " + e);
                setReceiveDigaInputStreamErrorValue(9202);
                return avServerError.AVSERVER_ERROR_STREAM_START;
            } catch (IOException e) {
                Log.e(TAG, "2, httpexecutor.preProcess(): " + e);
                setReceiveDigaInputStreamErrorValue(9202);
                return avServerError.AVSERVER_ERROR_STREAM_START;
            }
            Log.d(TAG, "after httpexecutor.preProcess()");

            try {
                response = httpexecutor.execute(request, conn, context);
            } catch (IOException e) {
                Log.e(TAG, "1, httpexecutor.execute(): " + e);
                setReceiveDigaInputStreamErrorValue(9202);
                return avServerError.AVSERVER_ERROR_STREAM_START;
            } catch (HttpException e) {
                Log.e(TAG, "2, httpexecutor.execute(): " + e);
                setReceiveDigaInputStreamErrorValue(9202);
                return avServerError.AVSERVER_ERROR_STREAM_START;
            }
            Log.d(TAG, "after httpexecutor.execute()");

            if (response == null) {
                Log.d(TAG, "response == null");
                setReceiveDigaInputStreamErrorValue(9202);
                return avServerError.AVSERVER_ERROR_STREAM_START;
            }

            try {
                response.setParams(params);
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointerException(): " + e);
                setReceiveDigaInputStreamErrorValue(9202);
                return avServerError.AVSERVER_ERROR_STREAM_START;
            }
            try {
                httpexecutor.postProcess(response, httpproc, context);
            } catch (HttpException e) {
                Log.e(TAG, "1, httpexecutor.postProcess(): " + e);
                setReceiveDigaInputStreamErrorValue(9202);
                return avServerError.AVSERVER_ERROR_STREAM_START;
            } catch (IOException e) {
                Log.e(TAG, "2, httpexecutor.postProcess(): " + e);
                setReceiveDigaInputStreamErrorValue(9202);
                return avServerError.AVSERVER_ERROR_STREAM_START;
            }

            Log.d(TAG, "httpexecutor.postProcess()");
            StatusLine status = response.getStatusLine();
            Log.d(TAG, "status.getStatusCode(): " + status.getStatusCode());

            // The server can report its own error in a custom header. Its value must parse as an
            // integer, and that integer is passed on unchanged as the error code.
            if (status.getStatusCode() != 200) {
                Header[] heads = response.getAllHeaders();
                String errorValue = null;

                for (Header head : heads) {
                    String headerName = head.getName();
                    Log.d(TAG, "GET RESPONSE: " + headerName + " = " + head.getValue());
                    if (headerName != null) {
                        if (headerName
                                .equals("Error.pxn.zennolor.com")) {
                            errorValue = head.getValue();
                            Log.d(TAG, "found "
                                    + "Error.pxn.zennolor.com"
                                    + ": " + Integer.parseInt(errorValue));
                            break;
                        }
                    }
                }
                if (errorValue != null) {
                    setReceiveDigaInputStreamErrorValue(Integer.parseInt(errorValue));
                    return avServerError.AVSERVER_ERROR_STREAM_START;
                } else {
                    if (i == 1) {
                        setReceiveDigaInputStreamErrorValue(9009);
                        return avServerError.AVSERVER_ERROR;
                    } else {
                        // Closes the first attempt's socket before the retry opens a new one.
                        closeDigaSocket();
                    }
                }
            }
            if (status.getStatusCode() == 200 || inShutdown == true || i > 2) {
                break;
            }
        }
        // DataReader reads this entity stream; HttpCore's entity stream removes the transfer
        // coding, so the reader sees only body bytes.
        HttpEntity digaEntity = response.getEntity();

        if (digaEntity == null) {
            Log.d(TAG, "entity == null");
            setReceiveDigaInputStreamErrorValue(9009);
            return avServerError.AVSERVER_ERROR_STREAM_START;
        }

        Log.d(TAG, "after response.getEntity()");

        try {
            setDigaIS(digaEntity.getContent());
        } catch (IllegalStateException e) {
            Log.e(TAG, "case a, entity.getContent(), IllegalStateException:" + e);
            setReceiveDigaInputStreamErrorValue(9009);
            return avServerError.AVSERVER_ERROR_STREAM_START;
        } catch (IOException e) {
            Log.e(TAG, "case b, entity.getContent(), IOException:" + e);
            setReceiveDigaInputStreamErrorValue(9009);
            return avServerError.AVSERVER_ERROR_STREAM_START;
        }
        Log.d(TAG, "receiveDigaInputStream() exit");
        return avServerError.AVSERVER_NO_ERROR;
    }

    /**
     * Shuts down both directions and closes the socket, but only if it is still open. The field is
     * cleared only when closing succeeds, so a socket already closed by closeDigaSocket() stays
     * referenced.
     */
    private void closeDigaConnection() {
        Log.d(TAG, "closeDigaConnection()");
        Socket socket = getDigaSocket();
        if (socket != null) {
            if (!socket.isClosed()) {
                try {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                    setDigaSocket(null);
                } catch (IOException e) {
                    Log.e(TAG, "digaSocket.close():" + e);
                }
            }
        }
        Log.d(TAG, "closeDigaConnection() exit");
    }

    /**
     * Closes the player's output stream, then its input stream, then its socket. Each stream field
     * is cleared only if its close succeeds, while medPlaySocket keeps its reference.
     */
    private void closeMedPlayConnection() {
        Log.d(TAG, "closeMedPlayConnection()");
        OutputStream out = getMedPlayOS();
        if (out != null) {
            try {
                out.close();
                setMedPlayOS(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        InputStream in = getMedPlayIS();
        if (in != null) {
            try {
                in.close();
                setMedPlayIS(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Socket socket = getMedPlaySocket();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "closeMedPlayConnection() exit");
    }

    /**
     * Sends a fixed outcome code to the constructor's handler under the MedPlayAvServerByEnum key;
     * during shutdown nothing is sent.
     */
    private void sentMessage(medPlayMessageCode messageToSent) {
        Log.d(TAG, "sentMessage(), " + messageToSent);
        if (inShutdown == false) {
            messageToMedPlay.sentMessage(medPlayMessageTransmitter.MedPlayAvServerByEnum, messageToSent);
        } else {
            Log.d(TAG, "error message not sent, because we are in shutdown");
        }
    }

    /**
     * Sends a numeric error code under the MedPlayAvServer key, used by run() for
     * AVSERVER_ERROR_STREAM_START; it is also dropped during shutdown.
     */
    private void sentMessage(int messageToSent) {
        Log.d(TAG, "sentMessage(), " + messageToSent);
        if (inShutdown == false) {
            messageToMedPlay.sentMessage(medPlayMessageTransmitter.MedPlayAvServer, messageToSent);
        } else {
            Log.d(TAG, "error message not sent, because we are in shutdown");
        }
    }

    public avServerError getAvserverErrorStatus() {
        Log.d(TAG, "getErrorStatus(): " + medPlayAVserverError);
        return medPlayAVserverError;
    }

    /**
     * Has the same effect on messages, logging and retries as the first step of exit(), without
     * stopping the workers or closing any socket.
     */
    public void setInShutdown() {
        Log.d(TAG, "setInShutdown()");
        inShutdown = true;
    }

    /**
     * Lowers the writer from MAX_PRIORITY to 8; it has no effect before processRequest() has
     * created the writer.
     */
    public void setWriterPriorityLow() {
        Log.d(TAG, "setWriterPriorityLow()");
        if (digaDataWriter != null)
            digaDataWriter.setPriority(WRITER_THREAD_PRIORITY);
    }

    /**
     * Sets the reader to Thread.NORM_PRIORITY; it has no effect before processRequest() has
     * created the reader.
     */
    public void setReaderPriorityNormal() {
        Log.d(TAG, "setReaderPriorityNormal()");
        if (digaDataReader != null)
            digaDataReader.setPriority(NORM_PRIORITY);
    }

    private void setDigaSocket(Socket socket) {
        Log.d(TAG, "setDigaSocket(): " + socket);
        digaSocket = socket;
    }

    private Socket getDigaSocket() {
        Log.d(TAG, "getDigaSocket(): " + digaSocket);
        return digaSocket;
    }

    /**
     * Unlike closeDigaConnection(), closes without the shutdown calls and keeps the field set. It
     * is used after a failed upstream request, both in processRequest() and in the retry loop.
     */
    void closeDigaSocket() {
        Log.d(TAG, "closeDigaSocket()");
        if (digaSocket != null) {
            try {
                digaSocket.close();
            } catch (IOException e) {
                Log.d(TAG, "closeDigaSocket.close():" + e);
            }
        } else {
            Log.d(TAG, "socket == null");
        }
    }

    private void setMedPlayIS(InputStream in) {
        Log.d(TAG, "setMedPlayIS(): " + in);
        medPlayInputStream = in;
    }

    private InputStream getMedPlayIS() {
        Log.d(TAG, "getAndroidIs(): " + medPlayInputStream);
        return medPlayInputStream;
    }

    private void setDigaIS(InputStream in) {
        Log.d(TAG, "setDigaIS(): " + in);
        digaInputStream = in;
    }

    private InputStream getDigaIS() {
        Log.d(TAG, "getDigaIS(): " + digaInputStream);
        return digaInputStream;
    }

    private void setDigaRequestUrl(String url) {
        Log.d(TAG, "setDigaRequestUrl(): " + url);
        medPlayRequestURL = url;
    }

    private String getDigaRequestUrl() {
        Log.d(TAG, "getDigaRequestUrl(): " + medPlayRequestURL);
        return medPlayRequestURL;
    }

    private OutputStream getMedPlayOS() {
        Log.d(TAG, "getMedPlayOS(): " + medPlayOutputstream);
        return medPlayOutputstream;
    }

    private void setMedPlayOS(OutputStream output) {
        Log.d(TAG, "setMedPlayOS(): " + output);
        medPlayOutputstream = output;
    }

    private Socket getMedPlaySocket() {
        Log.d(TAG, "getMedPlaySocket(): " + medPlaySocket);
        return medPlaySocket;
    }

    private void setMedPlaySocket(Socket socket) {
        Log.d(TAG, "setMedPlaySocket(): " + socket);
        medPlaySocket = socket;
    }

    /**
     * Called by DataReader from its finally block, so the value is final once processRequest() has
     * joined the reader.
     */
    private void setDataReaderErrorStatus(avServerError errorStatus) {
        Log.d(TAG, "setDataReaderErrorStatus(): " + errorStatus);
        dataReaderErrorStatus = errorStatus;
    }

    private avServerError getDataReaderErrorStatus() {
        Log.d(TAG, "getDataReaderErrorStatus(): " + dataReaderErrorStatus);
        return dataReaderErrorStatus;
    }

    private void setDataWriterErrorStatus(avServerError errorStatus) {
        Log.d(TAG, "setDataReaderErrorStatus(): " + errorStatus);
        dataWriterErrorStatus = errorStatus;
    }

    private avServerError getDataWriterErrorStatus() {
        Log.d(TAG, "getDataWriterErrorStatus(): " + dataWriterErrorStatus);
        return dataWriterErrorStatus;
    }

    private void setReceiveDigaInputStreamErrorValue(int errorValue) {
        Log.d(TAG, "setReceiveDigaInputStreamErrorValue(): " + errorValue);
        receiveDigaInputStreamErrorValue = errorValue;
    }

    private int getReceiveDigaInputStreamErrorValue() {
        Log.d(TAG, "getReceiveDigaInputStreamErrorValue(): " + receiveDigaInputStreamErrorValue);
        return receiveDigaInputStreamErrorValue;
    }

    /**
     * inShutdown is set first, so run() posts no error message and writer failures are logged at
     * debug level. Both workers are signalled and the sockets closed before either is joined, so a
     * read or write blocked on a socket returns.
     */
    public void exit() {
        Log.d(TAG, "exit()");
        inShutdown = true;
        // stop the data reader and writer threads and wait for them
        if (digaDataReader != null)
            digaDataReader.finishStreaming();
        // The interrupt inside finishStreaming() wakes a worker waiting in the queue's put() or
        // take(), which then ends with BufferException and runs its finally block.
        if (digaDataWriter != null)
            digaDataWriter.finishStreaming();
        // The interrupt does not wake a socket read or write; closing the sockets does.
        closeDigaConnection();
        closeMedPlayConnection();
        if (digaDataReader != null) {
            try {
                digaDataReader.join();
            } catch (InterruptedException e) {
                Log.d(TAG, "digaDataReader.join():" + e);
            }
        }
        Log.d(TAG, "digaDataReader passed");
        if (digaDataWriter != null) {
            try {
                digaDataWriter.join();
            } catch (InterruptedException e) {
                Log.d(TAG, "dataWriter.join():" + e);
            }
        }
        Log.d(TAG, "dataWriter passed");
        // Drops the queue reference; both workers have been joined, so neither uses it any more.
        dataBuffer = null;
        try {
            // Closing the listening socket makes a run() still waiting in accept() fail. That
            // IOException reaches run()'s catch block, whose message is suppressed because
            // inShutdown is set.
            medPlayServerSocket.close();
        } catch (IOException e) {
            Log.d(TAG, "erro medPlayServerSocket.close(): " + e);
        }
        isRunning = false; // ends the wait loop in run()
        Log.d(TAG, "exit(), exit");
    }
}
