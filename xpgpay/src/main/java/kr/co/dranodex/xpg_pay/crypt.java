package kr.co.dranodex.xpg_pay;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class crypt {
	
	/**
	 * Both headers are 5 characters, so the Base64 body always starts at index 5. smt01 data is
	 * keyed with characters 6 to 30, smt02 data with 40 to 64.
	 */
	String  haedClientName = "smt01"; //server -> client 데이터 헤더
	String  haedServerName = "smt02"; //client -> server 데이터 헤더
	/**
	 * client 전송 데이터 암호화
	 * 
	 * @param keyString 88바이트 KEY
	 * @param Data 암호화 할 데이터
	 * @return 암호화 데이터
	 * @exception Exception
	 *                데이터 암호화 exception
	 */
	public  String xpgClientEncrypt( String keyString,  String Data) throws Exception {
		
		try {
			byte[] keyData = new byte[1]; // 88바이트 키 중 24바이트
			byte[] plainTextBytes = new byte[1]; // 암호화 대상 스트링을 byte로 변경
			
			// Keys longer than 88 characters are accepted; only shorter ones are rejected.
			if (keyString.length() < 88) {
				throw new Exception("keyString length not 88 !!");
			}
			// Characters 40 to 63 give the 24 key bytes TripleDES needs, as long as each key
			// character is one byte in the default charset. xpgServerDecrypt must use this same
			// slice.
			keyData = keyString.substring(40, 64).getBytes();
			plainTextBytes = Data.getBytes();
			
			// Cipher생성
			Cipher cipher;
			cipher = Cipher.getInstance("TripleDES/ECB/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(keyData, "TripleDES");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			byte[] cipherbyte = cipher.doFinal(plainTextBytes);
			
			// Output is "smt02" followed by Base64 text, the form xpgServerDecrypt expects.
			return haedServerName + new String(Base64.encodeBase64(cipherbyte));
			
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * server 로부터 온 데이터 복호화
	 * 
	 * @param keyString 88바이트 Key
	 * @param Data 복호화할 데이터
	 * @return 복호화 데이터
	 * @exception Exception
	 *                데이터 복호화 exception
	 */
	public  String xpgClientDecrypt( String keyString,  String Data) throws Exception {
		
		try {
			byte[] keyData = new byte[1]; // 88바이트 키 중 24바이트
			byte[] encrypt = new byte[1]; // 복호화 할 데이터
	
			// Cipher생성
			Cipher cipher;
			if (keyString.length() < 88) {
				throw new Exception("keyString length not 88 !!");
			}
			
			// Data shorter than 5 characters throws here. If the header does not match, keyData
			// stays one byte long and cipher.init rejects it, so the call fails.
			if(haedClientName.equals(Data.substring(0, 5))) {
				keyData = keyString.substring(6, 30).getBytes();
				encrypt = Base64.decodeBase64(Data.substring(5, Data.length()).getBytes());
			}
			
			cipher = Cipher.getInstance("TripleDES/ECB/PKCS5Padding");
	
			SecretKeySpec keySpec = new SecretKeySpec(keyData, "TripleDES");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			byte[] decryptBytes = cipher.doFinal(encrypt);
			return new String(decryptBytes);
	
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * server 전송 데이터 암호화
	 * 
	 * @param keyString 88바이트 KEY
	 * @param Data 암호화 할 데이터
	 * @return 암호화 데이터
	 * @exception Exception
	 */
	public  String xpgServerEncrypt( String keyString,  String Data) throws Exception {
		
		try {
			byte[] keyData = new byte[1]; // 88바이트 키 중 24바이트
			byte[] plainTextBytes = new byte[1]; // 암호화 대상 스트링을 byte로 변경
			
			if (keyString.length() < 88) {
				throw new Exception("keyString length not 88 !!");
			}
			// Same 6 to 30 slice that xpgClientDecrypt reads, so the two must change together.
			keyData = keyString.substring(6, 30).getBytes();
			plainTextBytes = Data.getBytes();
			
			// Cipher생성
			Cipher cipher;
			cipher = Cipher.getInstance("TripleDES/ECB/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(keyData, "TripleDES");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			byte[] cipherbyte = cipher.doFinal(plainTextBytes);
			
			return haedClientName + new String(Base64.encodeBase64(cipherbyte));
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * client 로부터 온 데이터 복호화
	 * 
	 * @param keyString 88바이트 Key
	 * @param Data 복호화할 데이터
	 * @return 복호화 데이터
	 * @exception Exception
	 *                데이터 복호화 exception
	 */
	public  String xpgServerDecrypt( String keyString,  String Data) throws Exception {
		
		try {
			byte[] keyData = new byte[1]; // 88바이트 키 중 24바이트
			byte[] encrypt = new byte[1]; // 복호화 할 데이터
	
			// Cipher생성
			Cipher cipher;
			if (keyString.length() < 88) {
				throw new Exception("keyString length not 88 !!");
			}
			
			if(haedServerName.equals(Data.substring(0, 5))) {
				keyData = keyString.substring(40, 64).getBytes();
				encrypt = Base64.decodeBase64(Data.substring(5, Data.length()).getBytes());
			}
			
			cipher = Cipher.getInstance("TripleDES/ECB/PKCS5Padding");
	
			SecretKeySpec keySpec = new SecretKeySpec(keyData, "TripleDES");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			byte[] decryptBytes = cipher.doFinal(encrypt);
			return new String(decryptBytes);
	
		} catch (Exception e) {
			throw e;
		}
	}
}
