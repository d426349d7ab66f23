/*
 * Keeps one TCP connection to ip:port and links it to Android handlers. run opens the socket and
 * starts a reader thread that passes each received chunk to receiveHandler as message 291. run
 * then turns the calling thread into a looper whose sendHandler writes the text of message 2130 to
 * the socket. Both threads use the same socket and stream fields, which openSocket and restartTCP
 * replace on reconnect. sendHandler is null until run reaches its looper, so sending must wait
 * until then.
 */
package com.drabevan.midmessenger.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.drabevan.midmessenger.C;
import com.drabevan.midmessenger.util.cropimage.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ClientThread implements Runnable {


    /**
     * Static, so all instances share it. null after a failed connect, and both threads treat null
     * as not connected.
     */
    public static Socket socket;
    private final String TAG = "ClientThread";
    private String ip;// 服务器IP地址
    private int port;// 端口号

    private InputStream inputStream;// 输入流对象
    private OutputStream outputStream;// 输出流对象
    BufferedReader bufferedReader;
    /**
     * Only openSocket writes this, after a successful connect; it is not reset on failure or
     * disconnect.
     */
    public boolean isConnect = false;// 判断是否连接服务器的标志位
    Context context;

    private Handler receiveHandler;
    public Handler sendHandler;// 消息发送处理器

    /**
     * Leaves context, receiveHandler, ip and port unset. Only the four-argument constructor gives
     * run what it needs.
     */
    public ClientThread() {
        Log.d(TAG, "It is may be construct's problem...");
    }

    public ClientThread(Context context, Handler receiveHandler, String ip, Integer port) { // 构建器
        this.context = context;
        this.receiveHandler = receiveHandler;
        this.ip = ip;
        this.port = port;
        Log.d(TAG, "ClientThread's construct is OK!!");
    }

    @Override //重写run()方法
    public void run() {
        // Connects synchronously before the reader starts, so the reader sees the new streams. If
        // the connect fails, socket is null and the reader exits at once.
        openSocket();

        /* 周期性接收数据 */
        new Thread() {// 接收线程，不断的读取通道内的数据并发送给主线程
            public void run() {
                int readSize = 0;// 从通道内读出数据的大小
                byte[] buffer = new byte[1024];// 数据缓冲区
                StringBuilder stringBuilder = new StringBuilder();
                // 读出数据的字符串形式
                String msg_prev = "";
                try {
                    if (socket != null) {
                        // The static field is read again on each pass, so after a reconnect the
                        // new socket is tested. If reconnecting gives up with socket still null,
                        // this line throws NullPointerException, and the catch below ends the
                        // reader.
                        while (socket.isConnected()) // 当客户端处于连接状态
                        {
                            // Blocks until data arrives. -1 means the server closed the stream.
                            readSize = inputStream.read(buffer);
                            Log.d(TAG, "readSize:" + readSize);
                            if (readSize == -1) {
                                inputStream.close();
                                outputStream.close();
                                socket.close();

                                // openSocket replaces inputStream, so the next pass reads the new
                                // connection. The -1 itself then falls into the skip below.
                                openSocket();
                                // a failed reconnect is tried again while the send thread runs
                                while (socket == null && sendHandler.getLooper().getThread().isAlive()) {
                                    Thread.sleep(5000);
                                    openSocket();
                                }
                            }
                            // A read of ten bytes or fewer is dropped whole; a 7-byte packet, for
                            // example, is never delivered. Each larger read becomes its own
                            // message, so a reply over 1024 bytes arrives in several parts.
                            if (readSize == 0 || readSize <= 10) {// 如果没有数据
                                continue;// 结束本次循环，继续下一次
                            }

                            // The bytes are decoded with the platform's default charset.
                            stringBuilder.append(new String(buffer, 0, readSize));

                            // 实例化消息
                            Message msg = new Message();
                            msg.what = 291;
                            msg.obj = stringBuilder.toString();

                            if (!msg_prev.equals(stringBuilder.toString())) {// 比较上次接收的数据要不要发送给主线程
                                receiveHandler.sendMessage(msg);// 如果不同则发送
                            }

                            // 更新缓冲区数组，清除上次的数据
                            buffer = new byte[1024];
                            // 清空数据
                            stringBuilder = new StringBuilder();
                            msg_prev = stringBuilder.toString();

                        }
                    }
                } catch (UnknownHostException e) {
                    C.log("C" + e.getMessage());
                } catch (IOException e) {
                    C.log("B" + e.getMessage());

                } catch (NullPointerException e) {
                    C.log("F" + e.getMessage());
                } catch (InterruptedException e) {
                    C.log("G" + e.getMessage());
                }

            }
        }.start();

        /**
         * 发送数据：在当前线程上建立消息循环，接收线程已在上面单独开启
         */
        Looper.prepare(); // 创建Handler之前必须调用Looper.prepare()
        // Created after Looper.prepare so it binds to this thread's queue. Looper.loop below
        // blocks, so run does not return while the loop runs.
        sendHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 处理消息
                if (msg.what == 2130) {// 如果是发送数据的消息
                    try {
                        // A connected socket gets the text followed by CRLF, encoded with the
                        // default charset.
                        if (socket != null) {
                            if (socket.isConnected()) {// 当客户端可用时
                                // 发送数据，需要转换成byte[]类型数据
                                outputStream.write((msg.obj.toString() + "\r\n")
                                        .getBytes());
                                outputStream.flush();// 确保数据全部发送完
                            }
                        } else {
                            // Reconnects only when the network is available; otherwise the message
                            // is dropped.
                            if (HttpUtils.isNetAvailable(context)) {
                                restartTCP();
                                // The call repeats only with a non-null socket, so it reaches the
                                // write branch and cannot loop back here.
                                if (socket != null) handleMessage(msg); // now written on the new socket
                            }
                        }

                    } catch (Exception e) { // 发送数据的过程中发生异常
                        C.log("A" + e.getMessage());
                        // A failed write stops the TCP service instead of reconnecting.
                        restartService();
                    }
                }
            }
        };
        // 启动消息循环
        Looper.loop();

    }

    /**
     * Only stops the service; nothing in this class starts it again.
     */
    private void restartService() {
        context.stopService(new Intent(context, TCP.class));
    }

    private void restartTCP() {
        // 关闭旧的流和socket，然后重新开启socket
        C.log("TCP RESTART");
        // Close errors are swallowed so that openSocket always runs.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
        openSocket();
    }

    private void openSocket() {

        try {
            Log.d(TAG, "Into the run()" + ip);
            // The host name is resolved first. An unknown host leaves socket null through the
            // catch below.
            InetAddress inetAddress = InetAddress.getByName(ip);
            String address = inetAddress.getHostAddress();
            // The Socket constructor connects with no explicit timeout, blocking until it connects
            // or fails.
            socket = new Socket(address, port);
            isConnect = socket.isConnected();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (SocketTimeoutException e1) {
            // Each failure path sets socket to null. The reader's retry loop and the send path
            // both use null as the not-connected signal.
            socket = null;
            C.log("D" + e1.getMessage());
        } catch (UnknownHostException e) {
            socket = null;
            C.log("E" + e.getMessage());
        } catch (IOException e) {
            socket = null;
            C.log("F" + e.getMessage());
        }
    }


}
