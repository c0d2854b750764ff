/*
 * Runs a command server as a thread and serves one client connection at a time on a fixed port.
 * Each pass of the loop makes a new 24-byte key and 8-byte IV, opens a ServerSocket, accepts a
 * client and sends it the key and IV as hex. It then reads String objects until a "MacValue=" line
 * arrives, checks that MAC over the buffered lines with DES-EDE CBC, and decrypts each "name=hex"
 * line. The ExecCommand value picks which method of the main program to call.
 * `stopAndWaitForService` ends the loop from another thread by clearing `onService`, closing the
 * listening socket and polling `serviceRunning`.
 */
package com.welnotix;

import bc138.crypto.CryptoMethod;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SocketService extends Thread {
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Static, so each constructor call replaces the logger for every instance of this class.
	 */
	static Logger logger = null;
	

	JCICSecurityService mainProgram = null;
	/**
	 * Volatile because `run` reads it on this thread while `stopAndWaitForService` writes it from
	 * another.
	 */
	volatile boolean onService = false;
	int servicePort = 0;
	
	//constructor ---------------------------------------------------------------------
	public SocketService(JCICSecurityService main, int port) {
		String func = this.getClass().getName() + " - SocketService() ";
		
		mainProgram = main;
		logger = main.getLogger();
		servicePort = port;
		onService = true;
	}
	
	
	/**
	 * Adds a separator only when needed: with separator "/", "logs" and "logs/" both give "logs/"
	 * plus the name.
	 */
	private String takeFileName(String path, String name) {
		String ret = path;

		if ( !ret.endsWith(File.separator) ) {	ret += File.separator;	}
		ret += name;

		return ret;	
	}

	/**
	 * Closing `service` makes a blocked `accept` throw `SocketException`, which ends the loop in
	 * `run`. A connection that was already accepted stays open, so the wait lasts until that
	 * session finishes. If `run` has not set `serviceRunning` yet, this returns at once.
	 */
	public void stopAndWaitForService() {
		String func = this.getClass().getName() + " - stopAndWaitForService() ";

		onService = false;

		try {
			if ( service != null ) {	service.close();	}
		} catch (IOException e) {	}

		while( serviceRunning ) {
			try {	sleep(1000);	} catch(Exception e) {	}
		}
	}
	
	
	/**
	 * Joins the buffered lines in arrival order with no separator and encrypts the result with
	 * this session's key and IV. It takes the last 4 bytes of the ciphertext as hex and compares
	 * them to the sent value, ignoring case. A null MAC or any exception gives false.
	 */
	private boolean doCheckMac(Vector buffer, String macValue) {//驗證macvalue
		boolean ret = false;

		if ( macValue != null ) {
			String str = "";

			for(int i = 0; i < buffer.size(); i++) {
				str += (String)buffer.get(i);
			}


			byte[] bytes = null;
			byte[] mac = null;

			try {
				bytes = CryptoMethod.desEdeCbcEncrypt(str.getBytes(), sessionKey, sessionIv);
				mac = new byte[4];
				int len = bytes.length;

				// With a 16-byte ciphertext, this copies bytes 12 to 15.
				for(int i = 0; i < 4; i++) {
					mac[i] = bytes[(len - 4) + i];
				}

				ret = ( macValue.compareToIgnoreCase(CryptoMethod.hexEncode(mac)) == 0 );
			} catch(Exception e) { }
		}

		return ret;
	}

	
	
	ServerSocket service = null;
	Socket socket = null;
	String message = null;			//Socket客戶端送過來的訊息
	/**
	 * Replaced for every connection and read by `doCheckMac` and `decryptCommands`, so both must
	 * run before the next loop pass.
	 */
	byte[] sessionKey = null;
	byte[] sessionIv = null;
	volatile boolean serviceRunning = false;	//停止狀態
	
	
	
	public void run() {
		String func = this.getClass().getName() + " - run() ";

		ObjectOutputStream out = null;
		ObjectInputStream in = null;
		
     	onService = true; //表示server 開始
      	logger.debug(func + "Socket Service - 開始服務 - 服務管理埠 : " + servicePort);
      	
      	//開始啟動
      	while (onService) {
      
      	  // Stays true until the loop exits; `stopAndWaitForService` polls it.
      	  serviceRunning = true; //true為開始
      	  
      	  
      	  try {
  			//create session key
  			sessionKey = CryptoMethod.genSessionKey(24);	//金鑰為sessionKey
  			sessionIv = CryptoMethod.genSessionKey(8);  	//金鑰為sessionIv
  			
      	    // A new listening socket is opened for each client and closed in the finally block, so
      	    // only one client is served per pass.
      	    service = new ServerSocket(servicePort);		//服務建立
      	    
      	    try {
      	    socket = service.accept();						//等待客戶端連線
      	    } catch(SocketException se) {	break;	}
      	    
      	    logger.debug(func + "Connection received from : " + socket.getInetAddress().getHostName());
      	    // The output stream is created and flushed before the input stream because the
      	    // `ObjectInputStream` constructor blocks until it reads the peer's stream header.
      	    out = new ObjectOutputStream(socket.getOutputStream());
      	    out.flush();
      	    in = new ObjectInputStream(socket.getInputStream()) {
      	      // Only `java.lang.String` is resolved. Any other class throws
      	      // `InvalidClassException`, an `IOException`, which ends the session through the
      	      // catch below.
      	      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
      	        if ( !String.class.getName().equals(desc.getName()) ) {
      	          throw new InvalidClassException(desc.getName(), "Unsupported class");
      	        }
      	        return super.resolveClass(desc);
      	      }

      	      protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
      	        throw new InvalidClassException("Unsupported proxy class");
      	      }
      	    };
      	    
      	    //sessionKey和sessionIv傳遞, 不寫入LOG
      	    sendMessage(out, CryptoMethod.hexEncode(sessionKey).toUpperCase() + CryptoMethod.hexEncode(sessionIv).toUpperCase(), false);
      	    
      	  
      	    // Holds the lines received before the MAC line; they serve both as MAC input and as
      	    // the command list.
      	    Vector buffer = new Vector();
       	    
      	    //來自客戶端的訊息, 存至buffer, 因為客戶端會有多筆訊息
      	    while(true) {
      	      //客戶端的訊息傳至message
      	      message = (String)in.readObject();
      	      if ( message == null ) {	continue;	}
      	      // Lines are trimmed before they are buffered, so the MAC covers the trimmed text.
      	      message = message.trim();

      	      if ( message.startsWith("MacValue=") ) {
      	        // Removes every occurrence of "MacValue=", not only the prefix.
      	        String macValue = message.replaceAll("MacValue=", "");
      	        logger.debug(func + "RECV :");

      	        //將buffer印出到LOG
      	        for(int i = 0; i < buffer.size(); i++) {
      	          logger.debug(func + buffer.get(i));
      	        }
      	        
      	        //doCheckMac方法, 驗證macvalue
      	        if ( doCheckMac(buffer, macValue) ) {
      	          message = executeCommand(buffer, sessionKey);	//執行executeCommand方法
      	          sendMessage(out, message);
      	        } else {
      	          sendMessage(out, "ExecResult=[-1][MacValue 驗證錯誤]");

      	        }

      	        // "bye" follows either reply, and the `break` then closes this connection.
      	        sendMessage(out, "bye");

      	        break;
      	      }

      	      buffer.add(message);
      	    }
      	    
      	  } catch (ClassNotFoundException classnot) {
      		logger.error(func + "Data received in unknown format : 出現ClassNotFoundException", classnot);
      	  } catch(IOException ioException) {
			logger.error(func + "出現IOException", ioException);
		  } finally {
        	// Each close has its own try, so one failure does not skip the others. The fields are
        	// nulled so that the next pass does not close them again.
        	try { if ( in != null ) {	in.close();	}	in = null;	} catch (IOException ioException) {	logger.error(func + "出現IOException", ioException);	}
        	try { if ( out != null ) {	out.close();	}	out = null;	} catch (IOException ioException) {	logger.error(func + "出現IOException", ioException);	}
  	        try { if ( socket != null ) {	socket.close();	}	socket = null; } catch(IOException ioException) { logger.error(func + "出現IOException", ioException); }
  	        try { if ( service != null ) { service.close(); } service = null; } catch(IOException ioException) { logger.error(func + "出現IOException", ioException); } 
		  }
      	  
      	
      	}
      serviceRunning = false;
      logger.debug(func + "Socket Service - 結束服務");
	}
	
	
	
	
	
	void sendMessage(ObjectOutputStream out, String msg) {
		sendMessage(out, msg, true);
	}
	
	
	/**
	 * Write errors are only logged, so `run` still goes on to send "bye" and leave the session.
	 */
	private void sendMessage(ObjectOutputStream out, String msg, boolean logMsg) {
		String func = this.getClass().getName() + " - sendMessage() ";	
		try {
			out.writeObject(msg);
			out.flush();
			logger.debug(func + "SEND : " + (logMsg ? msg : "******"));
		} catch (IOException ioException) {
			logger.error(func + "出現IOException", ioException);
		}
	}
	
	
	/**
	 * Hex-decodes the input and decrypts it with the session key and IV. The bytes become a String
	 * in the platform's default charset, and null input or any failure returns "".
	 */
	private String doDecrypt(String data) {
		String func = this.getClass().getName() + " - doDecrypt() ";

		String ret = "";

		if ( data != null ) {
			byte[] dataBytes = null;
			byte[] bytes = null;

			try {
				dataBytes = CryptoMethod.hexDecode(data);
				bytes = CryptoMethod.desEdeCbcDecrypt(dataBytes, sessionKey, sessionIv);
				ret = new String(bytes);
			} catch(Exception e) {
				logger.error(func + "解密失敗", e); 
			}
		}

		return ret;
	}

	
	
	

    /**
     * Each entry has the form "Name=hex ciphertext". A decrypted ExecCommand value picks the
     * action, and all other names go into `commands` as arguments. A command name that is not
     * recognised leaves the generic error in `ret`.
     */
    private String executeCommand(Vector commandList, byte[] key) {
      String func = this.getClass().getName() + " - executeCommand() ";

      Hashtable commands = new Hashtable();
      String execCommand = "";
      String ret = "[-1][參數錯誤]";

      if ( commandList != null ) {
        int commandCount = commandList.size();

        if ( commandCount != 0 ) {
          boolean error = false;

          for(int i = 0; i < commandCount; i++) {
            String thisCmd = (String)commandList.get(i);

            int index = thisCmd.indexOf("=");
            // An entry without "=" ends the call at once with the generic parameter error.
            if ( index < 0 ) {	return ret;	}	//沒有"="的參數
            // The post-increment moves `index` past "=": for "C7Pin=0A1B", `cmd` is "C7Pin" and
            // the value starts at position 6, "0A1B".
            String cmd = thisCmd.substring(0, index++);		//取得"="前面文字
            
            String param = decryptCommands(thisCmd.substring(index));	        

            // `decryptCommands` returns "" on failure, so an empty plaintext is treated as a
            // decryption error.
            if ( (param == null) || (param.length() == 0) ) {
              logger.error(func + "解密失敗 " + cmd + " = " + thisCmd.substring(index));
              error = true;	
              break;
            }
            logger.debug(func + "解密成功 " + cmd + " = " + thisCmd.substring(index));
            if ( cmd.compareToIgnoreCase("ExecCommand") == 0 ) {
              execCommand = param;
            } else {
              // Keys are stored as sent, so later duplicates overwrite earlier ones, and lookups
              // such as "C7Pin" are case-sensitive.
              commands.put(cmd, param);	//put至commands
            }
          }

          if ( error ) {	
        	  ret = "[-1][參數錯誤, 解密錯誤]";	
        	  return ret;	
        	  }//error則離開
          
          if ( execCommand.length() == 0 ) {	
        	  ret = "[-1][參數錯誤, 沒有 ExecCommand]";	
        	  return ret;	
        	  }//沒有ExecCommand則離開
          
          if ( execCommand.compareToIgnoreCase("LoadIcCard") == 0 ) {
            ret = doLoadIcCard(commands);
            return ret;
          }
          if ( execCommand.compareToIgnoreCase("QueryIcCardReady") == 0 ){
            ret = doQueryIcCardReady();
            return ret;
          }
          if ( execCommand.compareToIgnoreCase("QueryPropertyLoaded") == 0) {
            ret = doQueryPropertyLoaded();
            return ret;
          }
          if ( execCommand.compareToIgnoreCase("ReloadProperty") == 0) {
            ret = doReloadProperty();
          }
        }
      }

      return ret;
    }
    
    
	/**
	 * Works the same way as `doDecrypt`: hex-decode, DES-EDE CBC decrypt with this session's key
	 * and IV, and "" on null input or any failure.
	 */
	private String decryptCommands(String data) {
		String func = this.getClass().getName() + " - decryptCommands() ";

		String ret = "";

		if ( data != null ) {
			byte[] dataBytes = null;
			byte[] bytes = null;

			try {
				dataBytes = CryptoMethod.hexDecode(data);
				bytes = CryptoMethod.desEdeCbcDecrypt(dataBytes, sessionKey, sessionIv);
				ret = new String(bytes);
			} catch(Exception e) {	logger.error(func + "解密失敗", e);	}
		}

		return ret;
	}

	/**
	 * Needs both "C7Pin" and "C9Pin", otherwise it returns the parameter error. The code from
	 * `onLoadIcCard` maps as follows: -2 means a certificate CN mismatch, 0 means cancelled, 1
	 * means success, and any other value adds the card's error message.
	 */
	private String doLoadIcCard(Hashtable commands) {
		String ret = "[-1][參數錯誤]";

		if ( commands != null ) {
			String c7Pin = "";
			String c9Pin = "";

			if ( commands.containsKey("C7Pin") ) {	//取出C7Pin
				c7Pin = (String)commands.get("C7Pin");
	            
				if ( commands.containsKey("C9Pin") ) {//取出C9Pin
					c9Pin = (String)commands.get("C9Pin");

					int i = mainProgram.onLoadIcCard(c7Pin, c9Pin);
					switch (i) {	
					//後台入卡判斷
						case -2:	ret = "[-1][執行失敗, IC 卡憑證 CN 不符, 取消作業]";
									break;
						case 0:		ret = "[-1][執行失敗, 取消作業]";
									break;
						case 1:		ret = "[0][成功]";
									break;
						default:	ret = "[-1][執行失敗, IC 卡返回錯誤訊息 : " + mainProgram.getIcCardErrorMsg() + "]";
					}
				}
			}
		}

		return ret;
	}
	
	
	
	private String doQueryIcCardReady() {
		String ret = "[-1][參數錯誤]";

		boolean b = mainProgram.onQueryIcCardReady();
		if ( b ) 	{	ret = "[0][IC卡已登入成功，目前正在服務中]";			}
		else 		{	ret = "[-1][IC卡尚未登入，或登入失敗]";	}

		return ret;
	}
		

	private String doQueryPropertyLoaded() {
		String ret = "[-1][參數錯誤]";

		boolean b = mainProgram.onQueryPropertyLoaded();
		if ( b ) {
			ret = "[0][服務參數已載入，目前正在服務中]";
		} else {
			// On failure, the reply points to the service log under the log file path.
			ret = "[-1][服務參數載入失敗, 請參考 " + takeFileName(mainProgram.getLogFilePath(), "JCICSecurity.Service.LOG") + "]";
		}

		return ret;
	}
		
		
	private String doReloadProperty() {
		String ret = "[-1][參數錯誤]";
		
		boolean b = mainProgram.onReloadProperty();
		if ( b ) {
			ret = "[0][服務參數已載入，目前正在服務中]";
		} else {
			// Unlike the query above, this points to the info log under the working path.
			ret = "[-1][服務參數載入失敗, 請參考 " + takeFileName(mainProgram.getWorkingPath(), "JCICSecurity.Info.LOG") + "]";
		}

		return ret;
	}
}
