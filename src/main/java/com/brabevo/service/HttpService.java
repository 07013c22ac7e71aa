/*
 * Runs an Android bound service that hosts a small HTTP server on a port the system picks.
 * onCreate takes a partial wake lock and a Wi-Fi lock, registers an asset handler at "/" and a
 * file-manager handler at one fixed path, then starts the server. A background thread accepts
 * connections and gives each socket its own thread, which parses one request and dispatches it by
 * exact path, falling back to "/". Bound clients learn the chosen port through LocalBinder.
 * onDestroy stops the server and then releases both locks.
 */
package com.brabevo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.brabevo.ubiquity.http.AssetHandler;
import com.brabevo.ubiquity.http.BaseHandler;
import com.brabevo.ubiquity.http.FileManagerHandler;
import com.brabevo.ubiquity.http.HttpRequest;
import com.brabevo.ubiquity.http.HttpResponse;
import com.brabevo.ubiquity.http.RequestWrapper;
import com.brabevo.ui.DiagnosticApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class HttpService extends Service{
	
	public static String tag = HttpService.class.getSimpleName();
	/**
	 * Gates all error logging in onCreate; while false, a failure to start is silent.
	 */
	public static boolean debug = false;
	
	private HttpServer server;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	private final IBinder binder = new LocalBinder();
	
	public class LocalBinder extends Binder {
        /**
         * Because start3 is called with port 0, this is the only way callers learn the port the
         * server actually bound to.
         */
        public int getPort() {
           return server.getLocalPort();
        }
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
	          // Both locks keep the device and Wi-Fi awake so that the server stays reachable;
	          // onDestroy releases them.
	          PowerManager pm = (PowerManager) DiagnosticApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
	          wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
	          wakeLock.acquire();
	          WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	          wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, tag); 
	          wifiLock.acquire();
	          server = new HttpServer();
	          server.addHandler("/", new AssetHandler(this, "web/filemanager/"));
	          server.addHandler("/bridges/php/handler.php", new FileManagerHandler());
	          // port 0 lets the system pick a free port
	          server.start3(0);
		} catch (IOException e) {
	          if (debug) { Log.e(tag, e.getMessage()); }
	          if (debug) e.printStackTrace();
		}
     }
	
	@Override
     public void onDestroy() {
          super.onDestroy();
          // Closing the server socket makes accept throw, and the accept loop exits because
          // isClosed is true.
          server.stop();
          wifiLock.release();
          wakeLock.release();
     }
	
	private static class HttpServer {
	    /**
	     * Keys are exact request paths; the "/" entry is also the fallback for every unmatched
	     * path.
	     */
	    private Map<String, BaseHandler> handlers = new HashMap<String, BaseHandler>();
	    private ServerSocket serverSocket;
	    private Thread thread;

	    public void stop() {
	    	try {
				// Handlers are torn down before the socket closes.
				for (BaseHandler h : handlers.values()) {
				     h.onDestroy();
				}
				serverSocket.close();
			} catch (IOException ioe) {
				System.out.println(ioe.getMessage());
			}
	    }

		void addHandler(String root, BaseHandler handler) {
			handlers.put(root, handler);
		}

	    private class ClientHandler implements Runnable {
	         private Socket socket;

	         public ClientHandler(Socket socket) {
	                 this.socket = socket;
	         }

	         private void dispatch(final RequestWrapper req, final HttpResponse resp) {
	        	 try {
	        		 String path = req.getPath();
	        		 // Exact path match first; for example, "/index.html" has no entry of its own
	        		 // and is served by the "/" asset handler.
	        		 BaseHandler handler = handlers.get(path);
	        		 if (handler == null) {
	        			 handler = handlers.get("/");
	        		 }
	        		 // Any exception from a handler is printed here and not passed on, so run
	        		 // still closes the socket.
	        		 handler.serve(req, resp);
	        	 } catch(Exception ex) {
					System.out.println(ex.toString());
				 }
	         }
	         
	         public void run() {
	        	 try {
	        		 InputStream is = socket.getInputStream();
	        		 if (is != null) {
			             // Each connection carries one request: it is parsed, dispatched, and then
			             // the socket is closed in finally.
			             HttpRequest req = new HttpRequest(is);
			             RequestWrapper wrap = new RequestWrapper(req);
			             HttpResponse resp = new HttpResponse(socket);
			             req.parseRequest();
			             dispatch(wrap, resp);
			             req.close();
	        		 }
	        	 } catch (IOException ioe) {
	        		 System.out.println(ioe.toString());
	             } finally {
	        		 try {
	        			 socket.close();
	        		 } catch (IOException ignored) {
	        		 }
	             }
	         }
	    }

	    /**
	     * The accept loop runs on its own thread. The calling thread then calls onInit on each
	     * handler, so a connection can arrive before every handler has been initialized.
	     */
	    public void start3(int port) throws IOException {
	        serverSocket = new ServerSocket(port);
	        thread = new Thread(new Runnable() {
	             public void run() {
	                 while (true) {
	                     try {
	                         while (true) {
	                             // Each accepted socket gets a new thread.
	                             ClientHandler clientFunc = new ClientHandler(serverSocket.accept());
	                             new Thread(clientFunc).start();
	                         }
	                     } catch (IOException ioe) {
	                    	 System.out.println(ioe.getMessage());
	                    	 // An accept error on an open socket is retried after a 100 ms pause;
	                    	 // a closed socket or an interrupt ends the loop.
	                    	 if (serverSocket.isClosed()) {
	                    		 break;
	                    	 }
	                    	 try {
	                    		 Thread.sleep(100);
	                    	 } catch (InterruptedException ie) {
	                    		 break;
	                    	 }
	                     }
	                 }
	             }
	        });
	        thread.start();
	        for (BaseHandler h : handlers.values()) {
	        	h.onInit();
	        }
	    }
	    
	    int getLocalPort() {
			return serverSocket.getLocalPort();
		}
	}
}
