/*
 * Runs one speed test as a background thread. It asks a management server over HTTP for a test
 * port and reads that port's status to learn the target address. It then hands the test to
 * subclass hooks and waits until worker threads have reported finishing, and finally stops and
 * releases the port. Subclasses supply the port application, the test-port lookup and the up and
 * down test bodies; workers call finishThread, and run polls that shared counter until it equals
 * threadNum. For UDP_DOWN, a UDP exchange first learns the address and port the server sees for
 * this client, and progress flags on the TestFactory singleton mark start and finish.
 */
package com.evrerel.speedtest.thread;

import com.evrerel.speedtest.model.ApplyForPortRequest;
import com.evrerel.speedtest.model.ApplyForPortResponse;
import com.evrerel.speedtest.model.ControlPortCmd;
import com.evrerel.speedtest.model.ControlPortRequest;
import com.evrerel.speedtest.model.PortObject;
import com.evrerel.speedtest.model.TestServer;
import com.evrerel.speedtest.test.OTSLog;
import com.evrerel.speedtest.test.TestFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TestBaseObject  extends Thread {
    private final String TAG = "123456";

    /**
     * Only this status counts as success in applyForPort, controlPort, getPortStatus and
     * releasePort; any other code is treated as failure.
     */
    public static final int SUCCESS_CODE = 200;
    /**
     * runTest compares testType with these constants using ==, which compares string identity, so
     * a type string built at runtime with the same text matches neither branch there; run's UDP
     * check uses equals instead.
     */
    public class TestTypes {
        public static final String HTTP_UP = "HTTP_UP";
        public static final String HTTP_DOWN = "HTTP_DOWN";
        public static final String TCP_UP = "TCP_UP";
        public static final String TCP_DOWN = "TCP_DOWN";
        public static final String UDP_DOWN = "UDP_DOWN";
    }

    protected String testType; 
    private String serverURL = null;
    protected int threadNum;
    /**
     * Worker threads that stopThreads walks and release drops; run does not wait on this set, only
     * on the finishedThreads count.
     */
    protected Set<TestBaseThread> threads = new HashSet<TestBaseThread>();

    /**
     * One client serves every request of this object; releasePort shuts down its connection
     * manager at the end, so it is the last HTTP call in run.
     */
    protected HttpClient httpclient = null;

    protected float packSize = 0; 
    protected float packSizeOffSet = 99;

    public TestBaseObject(String serverURL, int threadNum, String type, float packageSize) { 
        this.serverURL  = serverURL;
        this.threadNum = threadNum;
        this.testType = type;
        this.packSize = packageSize;
        httpclient = new DefaultHttpClient(); 
    }

    /**
     * Sends the command list as a JSON PUT to serverURL/spool/<key> and returns true only on
     * status 200; any other status or any exception yields false.
     */
    protected boolean controlPort(ControlPortRequest request) {
        boolean ret = false;
        try { 
            HttpPut httpPut = new HttpPut(serverURL + "/spool/" + request.getKey()); 
            httpPut.addHeader("Content-Type", "application/json");
            httpPut.addHeader("Accept", "application/json");
            StringEntity entity = new StringEntity(request.getString());
            httpPut.setEntity(entity); 
            HttpResponse httpResp = httpclient.execute(httpPut);        
            int code = httpResp.getStatusLine().getStatusCode();
            OTSLog.e(TAG, "controlPort = " + code);
            if(code == SUCCESS_CODE){
                String rev = EntityUtils.toString(httpResp.getEntity());
                System.out.println("controlPort: " + rev);
                ret = true;
            }                       
        } catch (Exception  e) {
            OTSLog.e("123456-controlPort-Exception", e.getMessage());
            e.printStackTrace(); 
        }  
        return ret;
    }


    /**
     * Wraps a single CMD_STOP command for the given port key and sends it through controlPort.
     */
    public boolean stopPort(String portKey) {
        ControlPortRequest request = new ControlPortRequest();
        request.setKey(portKey);
        ControlPortCmd cmd = new ControlPortCmd();
        cmd.setCmd(ControlPortCmd.CMD_STOP);
        request.getCmdList().add(cmd);

        return controlPort(request);
    }

    public abstract boolean startPort(ApplyForPortResponse portInfo);

    public abstract ApplyForPortResponse applyForPort (String type);

    /**
     * run calls this with a fresh server holding only the IP for UDP_DOWN, before the UDP
     * exchange, and otherwise with the server built by getPortStatus.
     */
    public abstract void getTestPort(TestServer testServer);

    public abstract void runUpTest(final TestServer testServer); 

    public abstract void runDownTest(final TestServer testServer);

    /**
     * GETs <port uri>/status and builds a TestServer from it; null on a non-200 status or on an
     * exception thrown before the object is created, while a later exception returns the object
     * with whatever fields were already set.
     */
    protected TestServer getPortStatus(PortObject pObj) {
        TestServer response = null; 
        try { 
            HttpGet httpGet = new HttpGet(pObj.getUri() + "/status");
            httpGet.addHeader("Content-Type", "application/json");
            httpGet.addHeader("Accept", "application/json");
            HttpResponse httpResp = httpclient.execute(httpGet);        
            if(httpResp.getStatusLine().getStatusCode() == SUCCESS_CODE){
                String rev = EntityUtils.toString(httpResp.getEntity());
                System.out.println("getPortStatus: " + rev);

                response = new TestServer(); 

                JSONObject obj = new JSONObject(rev);
                JSONObject portObj = null;
                // Two spellings of each key are accepted; when both appear, the first one checked
                // wins, and a missing key leaves that field untouched.
                if (obj.has("port")) {
                    portObj = obj.getJSONObject("port");
                } else if (obj.has("UDPPORT")) {
                    portObj = obj.getJSONObject("UDPPORT");
                }
                if (portObj != null) {
                    response.setPort(portObj.getInt("value"));
                }
                JSONObject ipObj = null;
                if (obj.has("ip")) {
                    ipObj = obj.getJSONObject("ip");
                } else if (obj.has("UDPIP")) {
                    ipObj = obj.getJSONObject("UDPIP");
                }
                if (ipObj != null) {
                    response.setIp( ipObj.getString("value"));
                }

                JSONObject speedObj = null;
                if (obj.has("Real time speed")) {
                    speedObj = obj.getJSONObject("Real time speed");
                } else if (obj.has("Real-time speed")) {
                    speedObj = obj.getJSONObject("Real-time speed");
                }
                if (speedObj != null) {
                    response.setSpeed( speedObj.getDouble("value"));
                }
            }                       
        } catch (Exception  e) {
            OTSLog.e("123456-getPortStatus-Exception", e.getMessage());
            e.printStackTrace(); 
        }  

        return response; 
    }

    /**
     * Up types go to runUpTest, down types to runDownTest; any other value runs neither.
     */
    public void runTest(TestServer tServer) {
        if (testType == TestTypes.HTTP_UP || testType == TestTypes.TCP_UP) {
            runUpTest(tServer);
        } else if (testType == TestTypes.HTTP_DOWN || testType == TestTypes.TCP_DOWN || testType == TestTypes.UDP_DOWN) {
            runDownTest(tServer);
        }
    }

    /**
     * POSTs the request JSON to serverURL/spool and copies the lease fields from the reply; null
     * on a non-200 status or an exception before the object is created.
     */
    protected ApplyForPortResponse applyForPort (ApplyForPortRequest request) {
        ApplyForPortResponse response = null; 
        try { 
            OTSLog.e("TAG", "begin to execute apply for port + " + this.serverURL);
            HttpPost httpPost = new HttpPost(this.serverURL + "/spool"); 
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.addHeader("Accept", "application/json");
            StringEntity entity = new StringEntity(request.getString());
            httpPost.setEntity(entity); 

            HttpResponse httpResp = httpclient.execute(httpPost);        
            final int code = httpResp.getStatusLine().getStatusCode();
            OTSLog.e("TAG", "ApplyForPortResponse code-->"+ code);
            if(code == SUCCESS_CODE){
                String rev = EntityUtils.toString(httpResp.getEntity());
                System.out.println("applyForPort: " + rev);

                response = new ApplyForPortResponse(); 
                JSONObject obj = new JSONObject(rev);
                response.setUri(obj.getString("uri")); 
                response.setKey(obj.getString("key")); 
                response.setStarttime(obj.getString("starttime")); 
                response.setExpiretime(obj.getString("expiretime"));

                JSONArray ports = obj.getJSONArray("ports");
                // Only the first entry of ports is used; an empty array leaves the port unset, and
                // getPortStatus then fails inside its try on the null port and returns null, so
                // run releases the lease.
                if ( !ports.isNull(0)) {
                    JSONObject obj1 = ports.getJSONObject(0);
                    PortObject port = new PortObject();
                    port.setName(obj1.getString("name"));
                    port.setKey(obj1.getString("key"));
                    port.setUri(obj1.getString("uri"));
                    OTSLog.e("speed", "uriaaa: "+obj1.getString("uri"));
                    response.setPort(port);
                }
            } else {
                OTSLog.e("speed", "get invalid response code " + code);
            }                       
        } catch (Exception  e) {
            OTSLog.e("123456-applyForPort-Exception", e.getMessage());
            e.printStackTrace(); 
        }  
        return response; 
    }

    /**
     * DELETEs <uri>/<portKey>, returning true only on 200, and then shuts down the shared client's
     * connection manager whatever the outcome.
     */
    private boolean releasePort(String uri, String portKey) {
        boolean ret = false;
        try {
            HttpDelete httpDelete = new HttpDelete(uri + "/" + portKey); 
            httpDelete.addHeader("Content-Type", "application/json");
            httpDelete.addHeader("Accept", "application/json");
            HttpResponse httpResp = httpclient.execute(httpDelete);        
            int code = httpResp.getStatusLine().getStatusCode();
            OTSLog.e(TAG, "releasePort--> "+code+"-portKey-"+portKey + "-this.serverURL-" + this.serverURL);

            if(code == SUCCESS_CODE){
                String rev = EntityUtils.toString(httpResp.getEntity());
                System.out.println("releasePort: " + rev);
                OTSLog.e(TAG, "releasePort: " + rev);
                ret = true;
            }

        } catch (Exception e) {
            OTSLog.e("123456-releasePort-Exception", e.getMessage());
            e.printStackTrace();
        }
        if (httpclient != null) {
            httpclient.getConnectionManager().shutdown();
        }
        return ret;
    }

    // should be called after thread finish; workers may finish at the same time.
    public synchronized void finishThread() {
        finishedThreads ++;
    }
    /**
     * Asks each worker to stop, skipping null entries; run still waits for finishThread calls
     * before it stops and releases the port.
     */
    public void stopThreads() {
        Iterator<TestBaseThread> iter = threads.iterator();
        while (iter.hasNext()) {
            TestBaseThread thread = iter.next();
            if (thread != null) {
                thread.stopThread();
            }
        }

    }
    /**
     * Volatile so the polling loop in run sees increments made by worker threads.
     */
    protected volatile int finishedThreads = 0;

    public void run() {
        // Flags on the shared factory tell outside code that a test is in progress and not yet
        // finished.
        TestFactory.getInstance().setFinish(false);
        TestFactory.getInstance().setStart(true);
        TestServer tServer = null;
        if (testType.equals(TestTypes.UDP_DOWN)) {
            tServer = new TestServer();
            String serverIP = this.serverURL.split("http://")[1].trim().split(":")[0].trim();
            OTSLog.e(TAG, "serverIP--->"+serverIP);
            tServer.setIp(serverIP);

            // The UDP exchange sends to this server's UDP port, so getTestPort has to fill it in
            // first.
            this.getTestPort(tServer);
            perpare4UDP(tServer);

        } 

        ApplyForPortResponse portinfo = applyForPort(testType);// tell manager i want a port.
        OTSLog.e(TAG, "ApplyForPortResponse-->"+ portinfo);

        if (portinfo == null) {
            TestFactory.getInstance().setFinish(true);
            return ;
        }

        PortObject pObject = portinfo.getPort();
        OTSLog.e(TAG, "get port succ");
        TestServer testServer = getPortStatus(pObject);

        // The port was granted but never started, so only the lease is released, with no stop
        // command.
        if(testServer == null || testServer.getPort() == 0) {
            OTSLog.e(TAG, "get testServer fail");
            releasePort(portinfo.getUri(), portinfo.getKey());
            TestFactory.getInstance().setFinish(true); 
            return ;
        }

        OTSLog.e(TAG, "get testServer succ");
        // The UDP exchange ran on the earlier server object, so its results are copied onto the
        // status-derived one; other types look up their test port only now.
        if (testType.equals(TestTypes.UDP_DOWN)) {
            testServer.setLocalIp(tServer.getLocalIp());
            testServer.setLocalPort(tServer.getLocalPort());
            testServer.setUdpPort(tServer.getUdpPort());
            testServer.setUdpapplistenPort(tServer.getUdpapplistenPort());
        } else {
            this.getTestPort(testServer);
        }

        if(testType == TestTypes.HTTP_DOWN || testType == TestTypes.TCP_DOWN || testType == TestTypes.UDP_DOWN) {
            OTSLog.e(TAG, "called..");
            OTSLog.e(TAG, "current ip:" + testServer.getIp());
            // Connect latency is measured only for download types and stored on the factory.
            TestFactory.getInstance().setPingTime(getPingDelay(testServer));
        }

        OTSLog.e(TAG, "get test port succ");
        TestFactory.getInstance().setStart(true);
        runTest(testServer);

        // Polls every 100 ms until exactly threadNum workers have called finishThread; an
        // interrupt is ignored and the wait continues.
        while (finishedThreads != threadNum) {
            try {
                Thread.sleep(100); 
            } catch (InterruptedException e) {

            }
        }
        TestFactory.getInstance().setStart(false);

        OTSLog.e(TAG, "stopPort begin-->"); 
        // Stop goes before release because releasePort shuts down the HTTP client, which would
        // leave no connection for the stop request.
        stopPort(portinfo.getKey()); 
        OTSLog.e(TAG, "releasePort begin-->"); 
        releasePort(portinfo.getUri(), portinfo.getKey());
        TestFactory.getInstance().setFinish(true); 
    }

    /**
     * Times a TCP connect to the test server's ip and port in milliseconds, e.g. start 1000 and
     * connected at 1042 gives 42; returns 0 if the connect throws, and no connect timeout is set.
     */
    public long getPingDelay(TestServer testServer) {
        long ret = 0; 
        long ts1 = System.currentTimeMillis();

        Socket s = new Socket();
        try {
            s.setTcpNoDelay(true);
            s.connect( new InetSocketAddress(testServer.getIp(), testServer.getPort()));
            long ts2 = System.currentTimeMillis();
            ret = ts2 - ts1;
            s.close();
        } catch (SocketException e) {
            OTSLog.e("123456-getPingDelay-Exception", e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            OTSLog.e("123456-getPingDelay-Exception", e.getMessage());
            e.printStackTrace();
        } 
        return ret; 
    }


    /**
     * Sends "hello" from an ephemeral UDP socket to the server's UDP port, then expects an
     * "ip:port" reply naming this client's address as the server sees it.
     */
    private void perpare4UDP(TestServer testServer) {
        DatagramSocket dSocket = null;
        try {
            dSocket = new DatagramSocket();
            
            StringBuilder message = new StringBuilder();
                message.append("hello");
        
                OTSLog.e(TAG, "UDP ‘OK’ send port: " + testServer.getLocalPort() + " ip:" + testServer.getLocalIp());
                OTSLog.e(TAG, "begin perpare4UDP， send message： " + message);
                byte[] sendBuf = message.toString().getBytes();
                InetAddress addr = InetAddress.getByName(testServer.getIp());
                DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length, addr, testServer.getUdpPort());
                OTSLog.e(TAG, "UDP ‘OK’ send package port: "+testServer.getUdpPort() + " ip:" + addr);
                dSocket.send(sendPacket);

            // A 64-byte buffer caps the reply; trim strips the zero bytes left after a shorter
            // reply, since trim removes all characters at or below a space.
            byte[] getBuf = new byte[64];
            DatagramPacket getPacket = new DatagramPacket(getBuf, getBuf.length);
            OTSLog.e(TAG, "开始接收");
            // A reply lost or never sent ends the wait after 6 s, as a failed handshake.
            dSocket.setSoTimeout(6000);
            dSocket.receive(getPacket);
            OTSLog.e(TAG, "接收成功： " + new String(getBuf).trim());
            // Records the ephemeral port used for this exchange; the socket itself is closed in
            // finally.
            testServer.setUdpapplistenPort(dSocket.getLocalPort());
            OTSLog.e(TAG, "UDP 'OK' local listen port:" + dSocket.getLocalPort());
            
            String ipAndport = new String(getBuf).trim();
            String ip = ipAndport.split(":")[0];
            int port = Integer.parseInt(ipAndport.split(":")[1]);
            testServer.setLocalIp(ip);
            testServer.setLocalPort(port);  
            OTSLog.e(TAG, "perpare4UDP ok");
        } catch (IOException e) {
            OTSLog.e("123456-perpare4UDP-Exception", e.getMessage());
            e.printStackTrace();
            OTSLog.e(TAG, "perpare4UDP fail");
        } finally {
            if (dSocket != null) {
                dSocket.close(); 
            }
        }
    }
    /**
     * Drops the worker set and the test type; calling stopThreads or run after this hits the null
     * fields.
     */
    public void release() {
        if (threads != null) {
            threads.clear();
            threads = null;
        }
        testType = null;
    }
}
