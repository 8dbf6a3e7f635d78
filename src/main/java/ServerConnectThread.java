/*
 * Runs a one-shot socket exchange on its own thread. The constructor stores the port and device
 * key and starts the thread. run connects to host, sends one line of the phone number, a slash and
 * the device key, and reads one reply into response for getResponse. Any failure ends run quietly.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class ServerConnectThread extends Thread{
	String deviceKey;
	int port;
	/**
	 * The licence server's address, a setting (the MIDlet's Mir2-Server attribute).
	 */
	static String host;
	/**
	 * 256 minus 207 gives 49 bytes. One read may fill only part of it, and the bytes stay zero
	 * until run has read.
	 */
	byte response[] = new byte[256-207];
	
	ServerConnectThread(int aPort, String aDeviceKey){
		this.port	= aPort;
		this.deviceKey	= aDeviceKey;
		
		// The fields are set before start so that run sees them.
		this.start();
	}
	public void run(){
		StreamConnection	sc	= null;
		InputStream			is	= null;
		PrintStream			ps	= null;
		
		try{
			sc	= (StreamConnection)Connector.open("socket://"+host+":"+this.port);
			is	= sc.openInputStream();
			ps	= new PrintStream(sc.openOutputStream());
		
			String phoneNumber = this.getPhoneNumber();

			ps.println( phoneNumber + "/" + this.deviceKey );
			is.read(this.response);
			return;
		}catch(java.io.IOException e){
			return;
		}catch(Exception e){
			return;
		}finally{
			try{
				if( sc != null ){
					sc.close(); sc = null;
					if( is != null ){
						try{ is.close(); is = null; }
						catch(Exception e){ e.printStackTrace(); }
					}
					if( ps != null ){
						try{ ps.close(); ps = null; }
						catch(Exception e){ e.printStackTrace(); }
					}
				}
			}catch(Exception e){ e.printStackTrace(); }
		}
	}
	public byte[] getResponse(){ return this.response; }
	/**
	 * return phone number within limit of 10 digits
	 * @return phone number
	 */
	public String getPhoneNumber() {
		String home_area = System.getProperty("m.CARRIER");
		String phoneNum;
		
		// On one vendor and model pair, MIN loses three leading characters when it starts with 0
		// and two otherwise. Other devices use m.MIN as it is.
		if( System.getProperty("m.VENDER").equals("LG") && System.getProperty("m.MODEL").equals("56") ) {
			String temp = System.getProperty("MIN");
			
			if( temp.charAt(0) == '0' )
				phoneNum = temp.substring(3);	
			else
				phoneNum = temp.substring(2);
		}
		else {
			phoneNum = System.getProperty("m.MIN");
		}
		
		String myPhoneNumber;
		
		// Listed carrier codes map to a three-digit prefix. An unlisted code other than 010 is
		// prepended itself.
		if(home_area.equals("SKT")){
			myPhoneNumber = "011"+phoneNum;
		}else if(home_area.equals("STI")){
			myPhoneNumber = "017"+phoneNum;
		}else if(home_area.equals("KTF")){
			myPhoneNumber = "016"+phoneNum;
		}else if(home_area.equals("HSP")){
			myPhoneNumber = "018"+phoneNum;
		}else if(home_area.equals("LGT")){
			myPhoneNumber = "019"+phoneNum;
		}else{
			if( home_area.equals("010") )
				myPhoneNumber = "010"+phoneNum;
			else
				myPhoneNumber = home_area+phoneNum;
		}
		
		// 리턴값의 길이가 10보다 큰경우 10으로 제한한다.
		if( myPhoneNumber.length() > 10 ) {
			// The last ten characters are kept. A three-digit prefix plus an 8-digit number is 11
			// characters, so the first prefix digit is cut.
			myPhoneNumber = myPhoneNumber.substring(myPhoneNumber.length()-10);
		}
		return myPhoneNumber;
	}
}
