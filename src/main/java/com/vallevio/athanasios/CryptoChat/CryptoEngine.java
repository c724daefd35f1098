package com.vallevio.athanasios.CryptoChat;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * All work related to files encryption and decryption will be handled in this class
 */
public class CryptoEngine {

    private FileInputStream inputStream;
    private FileOutputStream outputStream;
    private final Cipher cipher;
    private String password;
    private final byte[] header;
    private String charsetName = "ISO-8859-1";
    private final SecretKeySpec keySpec;
    private AlgorithmParameterSpec ivSpec;
    private byte[] buffer;

    //creates a new crypto engine for given password
    public CryptoEngine(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException {
        header = "Proudly_encrypted_with_cryptochat!".getBytes();
        //create MessageDigest and its byte[] variable that is used to transform password to key
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(password.getBytes(charsetName));

        //create an empty key's byte[] variable and set it by copying from digest
        byte[] actualKey = new byte[32];
        System.arraycopy(digest.digest(), 0, actualKey, 0, 32);
        /*
             AES is used in CBC mode with PKCS7 padding.
             The initial vector is simply set as zero.
        */
        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        keySpec = new SecretKeySpec(actualKey, "AES");
        ivSpec = createIvSpec();
        this.password = password;
        buffer = new byte[CHUNK_SIZE];
    }

    public static final int CHUNK_SIZE = 32000;

    public int getBufferSize(){
        return CHUNK_SIZE;
    }

    //checks if a file is encrypted. it does it by comparing a marked byte sequence
    public boolean isEncryptedFile(String filePath){
        byte[] input = new byte[header.length];
        try {
            inputStream = new FileInputStream(filePath);
            inputStream.read(input, 0, input.length);
            inputStream.close();
        }
        catch(Exception e){

        }
        return Arrays.equals(input, header);
    }

    //checks if input text can be decrypted by current engine
    public boolean canDecrypt(String text){
        boolean decryptable;
        try{
            decrypt(text);
            decryptable = true;
        }
        catch(Exception e){
            decryptable = false;
        }
        return decryptable;
    }

    //close all open streams
    public void close() throws IOException {
        inputStream.close();
        outputStream.close();
    }

    //decrypt input text and return the result
    public String decrypt(String string) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        byte[] decoded = Base64.decode(string, Base64.DEFAULT);
        final byte[] decrypted = cipher.doFinal(decoded);
        return new String(decrypted, charsetName);
    }

    //encrypt input text and return the result
    public String encrypt(String string) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        final byte[] encrypted = cipher.doFinal(string.getBytes(charsetName));
        final byte[] base64res = Base64.encode(encrypted, Base64.DEFAULT);
        return new String(base64res, charsetName);
    }

    //return a new initial vector
    public AlgorithmParameterSpec createIvSpec(){
        final byte[] byteVector = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        return new IvParameterSpec(byteVector);
    }

    //return password used to create this crypto engine
    public String getPassword(){
        return password;
    }

    //write a byte sequence as a mark on encrypted files
    public void writeHeader() throws IOException {
        outputStream.write(header);
    }

    //open source as input and destination as output streams, unconditionally
    public void open(String destinationDirectory, String sourcePath, String destinationFileName, boolean isEncrypting) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException {
        //determine if engine is in encryption or decryption mode
        int mode;
        if (isEncrypting){
            mode = Cipher.ENCRYPT_MODE;
        }
        else{
            mode = Cipher.DECRYPT_MODE;
        }
        //initialize the engine
        cipher.init(mode, keySpec, ivSpec);
        inputStream = new FileInputStream (sourcePath);
        outputStream = new FileOutputStream(destinationDirectory + destinationFileName);
        //if it is encrypting destination's header needs to be written. else source's header must be skipped
        if (isEncrypting) {
            writeHeader();
        }
        else {
            skipHeader();
        }
    }

    //read next part of source file and immediately put the processed part to the destination file
    public void processChunk() throws IOException {
        int readIn = inputStream.read(buffer);
        byte[] block = cipher.update(buffer, 0, readIn);
        outputStream.write(block);
    }

    //set the charset which will be used to decode the string to byte[] and vice versa
    public void setCharsetName(String charset){
        charsetName = charset;
    }

    //skip source's header. it is used while decrypting
    public void skipHeader() throws IOException {
        inputStream.skip(header.length);
    }

    //read last part of source file and immediately process it.
    //needed because of padding at the end
    public void finishChunk(boolean finishParts) throws IOException, BadPaddingException, IllegalBlockSizeException {
        int readIn = inputStream.read(buffer);
        byte[] block = cipher.doFinal(buffer, 0, Math.max(readIn, 0));
        outputStream.write(block);
    }
}
