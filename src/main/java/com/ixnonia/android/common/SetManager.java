/*
 * Keeps a set of records in memory and mirrors it to a private app file through Java
 * serialization. The constructor takes the app context and the file name chosen by the subclass,
 * then loads any stored set. Every add or delete changes the in-memory set first, then rewrites
 * the whole set to the file. The mutating methods and getRecords are synchronized on the instance.
 */
package com.ixnonia.android.common;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class SetManager<T> {

	private static final String TAG = "SetManager";
	private Context context;
	private String fileName;
	/**
	 * Never null after construction, because retrieveRecords falls back to an empty HashSet.
	 */
	private Set<T> records;
	
	protected SetManager(){

		this.context = CommonUtilsApplication.getContext();		
		// The name must be set before retrieveRecords runs, because loading opens this file by
		// name.
		this.fileName = getFileName();
		
		retrieveRecords();
	}
	
	/**
	 * returns a boolean indicating whether the security records contain the provided record.
	 * 
	 * @param record
	 * @return
	 */
	public boolean isFound(T record){
		return records.contains(record);
	}
	
	/**
	 * deletes an array of security records.
	 * 
	 * @param securityRecords
	 */
	public void deleteRecords(T... securityRecords){
	
		deleteRecords(new ArrayList<T>(Arrays.asList(securityRecords)));
	}
	
	/**
	 * deletes a list of security records.
	 * 
	 * @param securityRecords
	 */
	public synchronized void deleteRecords(List<T> securityRecords){

		if (records == null) return;
		
		// Items that are absent are ignored, and the whole remaining set is written back, not just
		// the change.
		for (T item : securityRecords) {
			records.remove(item);
		}
	
		ObjectOutputStream out = null;
		
		try {
            
            // MODE_PRIVATE replaces earlier contents, so after a successful write the file holds
            // only the latest snapshot.
            FileOutputStream fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fout);
            out.writeObject(records);
            
        } catch(IOException e) {
        	
        	Log.e(TAG, "", e);
        	        	
        } finally {
           
        	try {
				out.close();
			} catch (Exception e) {}
        }	
	}

	/**
	 * returns the set of security records.
	 * 
	 * @return
	 */
	public synchronized Set<T> getRecords(){
		
		// The caller gets the same set object this manager stores, so changes made through it
		// reach the file only on the next save or delete.
		return records;
	}
	
	/**
	 * saves an array of security records together from the existing ones.
	 * 
	 * @param securityRecords
	 */
	public void saveRecords(T... securityRecords){
		
		saveRecords(new ArrayList<T>(Arrays.asList(securityRecords)));
	}

	/**
	 * saves a list of security records together from the existing one.
	 * 
	 * @param securityRecords
	 */
	public synchronized void saveRecords(List<T> securityRecords){
		
		// Records equal to existing ones are absorbed by the set. Unlike saveRecordsThrowable, an
		// empty list still rewrites the file.
		records.addAll(securityRecords);

		ObjectOutputStream out = null;
		
		try {
            
            FileOutputStream fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fout);
            out.writeObject(records);
            
        } catch(IOException e) {
        	
        	Log.e(TAG, "", e);
        	        	
        } finally {
           
        	try {
				out.close();
			} catch (Exception e) {}
        }
	}
	
	/**
	 * save the array of security records together from the existing ones.
	 * This method throws an exception if the record cannot be written for any reason.
	 * 
	 * @param securityRecords
	 */
	public void saveRecordsThrowable(T... securityRecords) throws IOException{
	
		saveRecordsThrowable(new ArrayList<T>(Arrays.asList(securityRecords)));
	}

	/**
	 * save the security records together from the existing ones.
	 * This method throws an exception if the record cannot be written for any reason.
	 * 
	 * @param securityRecords
	 */
	public synchronized void saveRecordsThrowable(List<T> securityRecords) throws IOException{
        
		if (securityRecords.size() == 0) return;
		
		records.addAll(securityRecords);
        // An IOException from here on reaches the caller after records has already been changed in
        // memory.
        FileOutputStream fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        ObjectOutputStream out = new ObjectOutputStream(fout);
        out.writeObject(records);
        out.close();
	}	
	
	/**
	 * retrieves the security records from the flat file if they exist.
	 * 
	 * @return
	 */
	public Set<T> retrieveRecords(){

		ObjectInputStream in = null;
		
		try {
			FileInputStream fin = context.openFileInput(fileName);
			in = new ObjectInputStream(fin);
			records = (Set<T>)in.readObject();
        } catch(FileNotFoundException e) {
        	// On first use there is no file yet, so the empty-set fallback below applies.
        	Log.d(TAG, "No records were found");
        	
        } catch(ClassNotFoundException e) {
        	Log.e(TAG, "", e);
        	
        } catch(IOException e) {
        	Log.e(TAG, "", e);
        } finally {
            try {
				in.close();
			} catch (Exception e) {}
		}
		
		// During construction a failed read leaves records null here. On a later call, a failed
		// read keeps the previous in-memory set.
		if (records == null) records = new HashSet<T>();
		
		return records;
	}
	
	protected abstract String getFileName();
}
