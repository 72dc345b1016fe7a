/*
 * Static helpers for an Android conversion app, with no instance state. They walk storage for
 * supported input files and turn them into FileItem lists, which can then be regrouped under
 * per-directory header rows. They copy and look up ConversionJob and FileItem objects, and map
 * status codes, conversion-type strings and file extensions to icons, labels and status text. They
 * also pick collision-free output names inside ConversionClient's output directory, build failure
 * notifications and analytics bundles, and resolve in-app product ids and purchase state through
 * AppPreferences.
 */
package com.talmelia.pdf2excel.models;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talmelia.pdf2excel.R;
import com.talmelia.pdf2excel.activities.MainActivity;
import com.talmelia.pdf2excel.workers.NotificationReceiver;

import app.conversion.ConversionClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

/**
 * Every member is static, so the class is used as a namespace; the only shared state is the
 * comparator assigned once in the static block.
 */
public class FileUtils {
	
	/**
	 * Orders jobs by display name, ignoring case. It is public and mutable, so any caller can
	 * replace it for all later users.
	 */
	public static Comparator<ConversionJob> nameComparator;        
    
    static
    {
        // Assigned in a static initializer, so it is ready before any static method of this class
        // runs.
        nameComparator = new Comparator<ConversionJob>() {
      	   public int compare(ConversionJob job1, ConversionJob job2) {
      		   // CASE_INSENSITIVE_ORDER puts "apple" and "Apple" level at 0. A null name on either
      		   // job throws a NullPointerException here.
      		   int nameComp = String.CASE_INSENSITIVE_ORDER.compare(job1.getName(), job2.getName());
      		   // Equal names fall back to ConversionJob's own compareTo, so two jobs that differ
      		   // only in name case still get a stable, defined order instead of being treated as
      		   // equal.
      		   if(nameComp == 0) return job1.compareTo(job2);
      		   else return nameComp;
      	   }};
    }
	
	/**
	 * Depth-first walk that appends one FileItem per matching file to the caller's list and
	 * returns that same list, so recursive calls and the caller all share one accumulator. Results
	 * follow listFiles order, with a subdirectory's files spliced in where that subdirectory
	 * appears. A directory's own files can therefore sit on both sides of its children's files.
	 */
	public static ArrayList<FileItem> findDocuments(File f, ArrayList<FileItem> files) {

	     // listFiles returns null when f is not a directory or cannot be read; the list then comes
	     // back unchanged, which also ends recursion at unreadable folders.
	     File[] allfiles = f.listFiles();

	     if(allfiles == null) return files;

	     for(int i = 0; i < allfiles.length; i++) {       	 	

	     	if(allfiles[i].isDirectory()) {
	     		// The return value is ignored because the recursive call adds to the same list
	     		// object.
	     		findDocuments(allfiles[i], files);
	     	}
	        else {

	        	 // Each extension is tested only in all-lowercase and all-uppercase form, so
	        	 // "scan.PDF" and "scan.pdf" match but a mixed-case "scan.Pdf" is skipped.
	        	 if(allfiles[i].getName().endsWith(".pdf") || allfiles[i].getName().endsWith(".PDF") ||
	        			 allfiles[i].getName().endsWith(".docx") || allfiles[i].getName().endsWith(".docx".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".doc") || allfiles[i].getName().endsWith(".doc".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".xls") || allfiles[i].getName().endsWith(".xls".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".xlsx") || allfiles[i].getName().endsWith(".xlsx".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".ppt") || allfiles[i].getName().endsWith(".ppt".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".pptx") || allfiles[i].getName().endsWith(".pptx".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".pps") || allfiles[i].getName().endsWith(".pps".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".odt") || allfiles[i].getName().endsWith(".odt".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".odp") || allfiles[i].getName().endsWith(".odp".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".ods") || allfiles[i].getName().endsWith(".ods".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".txt") || allfiles[i].getName().endsWith(".txt".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".log") || allfiles[i].getName().endsWith(".log".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".rtf") || allfiles[i].getName().endsWith(".rtf".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".mht") || allfiles[i].getName().endsWith(".mht".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".mhtml") || allfiles[i].getName().endsWith(".mhtml".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".pub") || allfiles[i].getName().endsWith(".pub".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".xps") || allfiles[i].getName().endsWith(".xps".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".bmp") || allfiles[i].getName().endsWith(".bmp".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".jpeg") || allfiles[i].getName().endsWith(".jpeg".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".jpg") || allfiles[i].getName().endsWith(".jpg".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".gif") || allfiles[i].getName().endsWith(".gif".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".png") || allfiles[i].getName().endsWith(".png".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".tiff") || allfiles[i].getName().endsWith(".tiff".toUpperCase()) ||
	        			 allfiles[i].getName().endsWith(".tif") || allfiles[i].getName().endsWith(".tif".toUpperCase())) {

	        			FileItem fi = new FileItem();

	        			// The directory stored is the parent folder being listed (f), not the
	        			// file's own path; buildGroupedList later compares this string to detect
	        			// folder changes.
	        			fi.setDirectory(f.toString());
	        			// lastModified is in epoch milliseconds; formatDate renders it as day,
	        			// full month name and year in the default locale.
	        			fi.setDate(formatDate(new Date(allfiles[i].lastModified())));
	        			fi.setName(allfiles[i].getName());
	        			// Takes everything after the last dot: "report.final.xlsx" gives "xlsx".
	        			// Every name reaching here ends with a matched extension, so a dot is
	        			// always present.
	        			fi.setExtension(fi.getName().substring(fi.getName().lastIndexOf('.') + 1, fi.getName().length()));
	        			// Size is stored already formatted, e.g. 2,500,000 bytes becomes "2 MB",
	        			// so callers cannot sort numerically on it.
	        			fi.setSize(formatFileSize(allfiles[i].length()));

	        			files.add(fi);
	        	}
	        	 
	        }
	     }

	     return files;
	}	
	
	/**
	 * Same walk and shared-accumulator contract as findDocuments, but only for PDF files. The
	 * extension field is not set on these items, unlike findDocuments.
	 */
	public static ArrayList<FileItem> findPdfDocuments(File f, ArrayList<FileItem> files) {

		// Uppercased once before the loop so each file needs only two suffix checks; as above,
		// mixed-case suffixes such as ".Pdf" do not match.
		String pdfCAps = ".pdf".toUpperCase();
		
	     File[] allfiles = f.listFiles();

	     if(allfiles == null) return files;

	     for(int i = 0; i < allfiles.length; i++) {       	 	

	     	if(allfiles[i].isDirectory()) {
	     		findPdfDocuments(allfiles[i], files);
	     	}
	        else {

	        	 if(allfiles[i].getName().endsWith(".pdf") || allfiles[i].getName().endsWith(pdfCAps)) {
	        		 

	        			FileItem fi = new FileItem();

	        			fi.setDirectory(f.toString());
	        			fi.setDate(formatDate(new Date(allfiles[i].lastModified())));
	        			fi.setName(allfiles[i].getName());
	        			fi.setSize(formatFileSize(allfiles[i].length()));

	        			files.add(fi);
	        	}
	        	 
	        }
	     }

	     return files;
	}
	
	/**
	 * Produces a new list of new ConversionJob objects, so edits to the copies do not touch the
	 * source jobs. It only goes one level deep, since copyJob copies field references.
	 */
	public static ArrayList<ConversionJob> copyJobList(ArrayList<ConversionJob> source) {
		
		// Both null and empty input give null rather than an empty list, so callers must
		// null-check the result.
		if(source == null || source.size() <= 0) return null;		
		
		ArrayList<ConversionJob> copy = new ArrayList<ConversionJob>();
		
		for(int i = 0; i < source.size(); i++) {
			
			ConversionJob job = new ConversionJob();
			
			// copyJob fills the fresh job field by field; a field copyJob does not list keeps its
			// ConversionJob default.
			FileUtils.copyJob(source.get(i), job);
			
			copy.add(job);
			
		}
		
		return copy;
		
	}
	
	/**
	 * Sorts in place with the comparator declared on ConversionJob, not the nameComparator field
	 * of this class.
	 */
	public static void sortJobsByName(final ArrayList<ConversionJob> jobList) {
		
		Collections.sort(jobList, ConversionJob.nameComparator);
		
	}
	
	/**
	 * Sorts in place; the order comes entirely from ConversionJob.dateComparator.
	 */
	public static void sortJobsByDate(final ArrayList<ConversionJob> jobList) {
		
		Collections.sort(jobList, ConversionJob.dateComparator);
		
	}
	
	/**
	 * A random UUID in its standard 36-character hyphenated text form.
	 */
	public static String generateUuid() {
		
		return UUID.randomUUID().toString();
		
	}
	
	/**
	 * Reports whether the output directory already holds fileName followed by the job's output
	 * extension. The extension is tried both as returned and uppercased. Only direct children are
	 * checked, and names are compared exactly.
	 */
	public static boolean hasCachedCopy(String fileName, ConversionJob job, Context context) {
		
		File outputDir = null;
		
		// Only the extension is uppercased, e.g. "invoice" with ".xlsx" is tested as
		// "invoice.xlsx" and "invoice.XLSX"; "INVOICE.xlsx" would not match.
		String specialExtension = fileName + ConversionClient.getFileExtension(job).toUpperCase();
		
		String normalExtension = fileName + ConversionClient.getFileExtension(job);
		
		outputDir = ConversionClient.getOutputDirectory(context.getApplicationContext());
		
		// No output directory, or a listing failure at the next check, is reported as "no cached
		// copy" rather than an error.
		if(outputDir == null) return false;
		
		File[] allfiles = outputDir.listFiles();
		 
		if(allfiles == null) return false;
		 
		for(int i = 0; i < allfiles.length; i++) {
			 
			 // equals is case-sensitive, so only the two spellings built above count.
			 if(normalExtension.equals(allfiles[i].getName()) || specialExtension.equals(allfiles[i].getName())) {
				 
				 return true;
				 
			 }
			 
		}
			
		return false;
		
	}
	
	/**
	 * Updates status in place and returns true if any job was changed, so callers can tell whether
	 * the list needs saving or redrawing. A null list returns false.
	 */
	public static boolean markMissingJobs(ArrayList<ConversionJob> jobs) {
		
		boolean changed = false;
		
		if(jobs == null) return false;
		
		for(int i = 0; i < jobs.size(); i++) {		
			
			// A job with no output path is marked not-found (6) whatever its current status, even
			// if it is still uploading or converting.
			if(jobs.get(i).getOutputPath() != null) {
				
				File outputFile = new File(jobs.get(i).getOutputPath());
				
				 // 4: ready, 6: file not found
				 if (jobs.get(i).getStatus() == 4) {														
 
					 // Only jobs already in status 4 are checked against the disk; a job in any
					 // other status keeps that status even if its file is absent. isFile is false
					 // for a missing path and for a directory.
					 if(!outputFile.isFile()) {
						 
						 jobs.get(i).setStatus(6);
						 changed = true;
						 
					 }
					 
				 }
				
			} else {
				
				jobs.get(i).setStatus(6);
				changed = true;
				
			}
							
		}
		
		return changed;
		
	}
	
	/**
	 * Builds a longer id than generateUuid by joining one full UUID string to the first half of a
	 * second one.
	 */
	public static String generateCompositeId() {		
		
		String uuidOne = UUID.randomUUID().toString();
		
		String uuidTwo = UUID.randomUUID().toString();
		
		// A UUID string is 36 characters, so length is 18 and the result is 36 + 1 + 18 = 55
		// characters, e.g. "xxxxxxxx-...-xxxxxxxxxxxx-yyyyyyyy-yyyy-yyyy-y".
		int length = uuidTwo.length() / 2;
		
		uuidTwo = uuidTwo.substring(0, length);
		
		return uuidOne + "-" + uuidTwo;
		
	}
	
	/**
	 * Chooses a list icon from the job's conversion type and status; context is not read. Most
	 * types follow three steps: upload statuses 1, 10 and 8 show the source-format icon, status 4
	 * shows the finished output-format icon, and every other status shows the output's _trans
	 * variant. The archive types use only two steps, and "ZIP" ignores status.
	 */
	public static int getJobIconRes(ConversionJob job, Context context) {
		
		// statuses 1, 10 and 8 are upload states, 4 is ready
		if(job.getConversionType() != null) { 
			
			// PDF2JPEG walk-through: status 10 gives the input PDF _trans icon, status 4 gives
			// output_1_file_icon, and status 2 gives output_1_file_icon_processing.
			if(job.getConversionType().equals("PDF2JPEG")){
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.input_file_icon_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.output_1_file_icon;
				 else return R.drawable.output_1_file_icon_processing;
			 } else if(job.getConversionType().equals("CC-PUB2JPEG")){
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_file_pub_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.output_1_file_icon;
				 else return R.drawable.output_1_file_icon_processing;
			 } else if(job.getConversionType().equals("IMAGE_TO_PDF")){
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_file_image_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("IMAGE_TO_EXCEL")){
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_file_image_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.icon_file_xls;
				 else return R.drawable.icon_file_xls_trans;
			 } else if(job.getConversionType().equals("CC-IMG2XLS")){
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_file_image_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.icon_file_xls;
				 else return R.drawable.icon_file_xls_trans;
			 } else if(job.getConversionType().equals("PDF2JPG2ZIP")){
				 // The zip-output types skip the upload step, so a job with status 1 already shows
				 // the processing archive icon.
				 if(job.getStatus() == 4)
					 return R.drawable.output_1_file_archive_icon;
				 else return R.drawable.output_1_arhive_icon_processing;
			 } else if(job.getConversionType().equals("CC-PUB2JPEG2ZIP")){
				 if(job.getStatus() == 4)
					 return R.drawable.output_1_file_archive_icon;
				 else return R.drawable.output_1_arhive_icon_processing;
			 } else if(job.getConversionType().equals("PDF2DWG")){
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.input_file_icon_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.icon_file_dwg;
				 else return R.drawable.icon_file_dwg_trans;
			 } else if(job.getConversionType().equals("PDF2DWG2ZIP")){
				 if(job.getStatus() == 4)
					 return R.drawable.icon_file_dwg_zip;
				 else return R.drawable.icon_file_dwg_zip_trans;
			 } else if(job.getConversionType().equals("PDF2PPTX")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.input_file_icon_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.icon_file_pptx;
				 else return R.drawable.icon_file_pptx_trans;
			 } else if(job.getConversionType().equals("PDF2XLS")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.input_file_icon_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.icon_file_xls;
				 else return R.drawable.icon_file_xls_trans;
			 } else if(job.getConversionType().equals("PDF2DOC")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.input_file_icon_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.icon_file_docx;
				 else return R.drawable.icon_file_docx_trans;
			 } else if(job.getConversionType().equals("PDF2TXT")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.input_file_icon_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.icon_file_txt;
				 else return R.drawable.icon_file_txt_trans;
			 } else if(job.getConversionType().equals("DOC2PDF")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_file_docx_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("XLS2PDF")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_file_xls_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("PPTX2PDF")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_file_pptx_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("JPG2PDF")) {
				 // Unlike other inputs, JPG2PDF shows the processing output icon during upload,
				 // not a source-format icon.
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.output_1_file_icon_processing;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("PUB2PDF")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_file_pub_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("CC-PUB2DOC")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_file_pub_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.icon_file_docx;
				 else return R.drawable.icon_file_docx_trans;
			 } else if(job.getConversionType().equals("XPS2PDF")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_file_xps_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("XPS2DOC")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_file_xps_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.icon_file_docx;
				 else return R.drawable.icon_file_docx_trans;
			 } else if(job.getConversionType().equals("XPS2XLS")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_file_xps_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.icon_file_xls;
				 else return R.drawable.icon_file_xls_trans;
			 } else if(job.getConversionType().equals("XPS2PPT")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_file_xps_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.icon_file_pptx;
				 else return R.drawable.icon_file_pptx_trans;
			 } else if(job.getConversionType().equals("TXT2PDF")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_file_txt_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("ODT2PDF")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_odt_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("ODS2PDF")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_ods_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("ODP2PDF")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_odp_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("LOG2PDF")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_log_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("RTF2PDF")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_rtf_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("MHT2PDF") || job.getConversionType().equals("MHTML2PDF")) {
				 // Both MHT2PDF and MHTML2PDF share one icon set.
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_mhtml_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("BMP2PDF")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_bmp_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("GIF2PDF")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_gif_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("PNG2PDF")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_png_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } if(job.getConversionType().equals("TIFF2PDF")) {
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.icon_tiff_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("2PDF")) {
				 // The generic "2PDF" type uses the PDF icon set for every stage.
				 if(job.getStatus() == 1 || job.getStatus() == 10 || job.getStatus() == 8)
					 return R.drawable.input_file_icon_trans;
				 else if(job.getStatus() == 4)
					 return R.drawable.input_file_icon;
				 else return R.drawable.input_file_icon_trans;
			 } else if(job.getConversionType().equals("ZIP")) {
				// "ZIP" jobs use one icon at every status.
				return R.drawable.icon_output_zip;
			 }
		 
		 } 
		 
		 // Reached for a null conversion type and for any type string not listed above.
		 return R.drawable.icon_file_txt;
		
		
	}
	
/**
 * Returns a new list in which a header FileItem comes before each run of items sharing a
 * directory, followed by copies of those items. The runs are found only by comparing neighbours,
 * so a directory appearing in two separate runs gets two headers. For directories A, A, B, B, A
 * the output is: header A, A, A, header B, B, B, header A, A (8 items).
 */
public static ArrayList<FileItem> buildGroupedList(ArrayList<FileItem> sourceList){
		
		ArrayList<FileItem> groupedList = new ArrayList<FileItem>();
		
		// Null or empty input gives null rather than an empty list.
		if(sourceList == null || sourceList.size() == 0) return null;
		
		// The header takes directory, date, name and extension from the first file of its run, but
		// no size; consumers can tell it apart only through isHeader.
		FileItem firstItem = new FileItem();
		firstItem.setHeader(true);
		firstItem.setDirectory(sourceList.get(0).getDirectory());
		firstItem.setDate(sourceList.get(0).getDate());
		firstItem.setName(sourceList.get(0).getName());
		firstItem.setExtension(sourceList.get(0).getExtension());
		
		groupedList.add(firstItem);
		
		// The first source item is handled before the loop so that directory holds a value to
		// compare from index 1 on.
		FileItem secondItem = new FileItem();
		secondItem.setHeader(false);
		secondItem.setDirectory(sourceList.get(0).getDirectory());
		
		// directory always holds the previous item's directory; a null directory on an item makes
		// the equals call below throw.
		String directory = sourceList.get(0).getDirectory();
		secondItem.setDate(sourceList.get(0).getDate());
		secondItem.setName(sourceList.get(0).getName());
		secondItem.setExtension(sourceList.get(0).getExtension());
		secondItem.setSize(sourceList.get(0).getSize());
		
		groupedList.add(secondItem);
		
		for(int i = 1; i < sourceList.size(); i++) {
			
			// A new header is emitted only when the directory differs from the immediately
			// preceding item.
			if(!directory.equals(sourceList.get(i).getDirectory())) {
				
				FileItem directoryItem = new FileItem();
				directoryItem.setHeader(true);
				directoryItem.setDirectory(sourceList.get(i).getDirectory());
				directoryItem.setDate(sourceList.get(i).getDate());
				directoryItem.setExtension(sourceList.get(i).getExtension());
				directoryItem.setName(sourceList.get(i).getName());
				
				groupedList.add(directoryItem);
				
			}
			
			FileItem document = new FileItem();
			document.setHeader(false);
			document.setDirectory(sourceList.get(i).getDirectory());
			
			// Updated after the comparison, so the next iteration compares against this item.
			directory = sourceList.get(i).getDirectory();
			document.setDate(sourceList.get(i).getDate());
			document.setName(sourceList.get(i).getName());
			document.setExtension(sourceList.get(i).getExtension());
			document.setSize(sourceList.get(i).getSize());
			
			groupedList.add(document);
			
		}		
		
		return groupedList; 
		
	}
	
	/**
	 * Appends copies to dst without clearing it, so calling twice duplicates entries. A null list
	 * on either side or an empty src does nothing.
	 */
	public static void copyDocumentList(ArrayList<FileItem> src, ArrayList<FileItem> dst){
		
		if(src == null || dst == null || src.size() <= 0) return;
		
		for(int i = 0; i < src.size(); i++) {
			
			FileItem item = new FileItem();
			item.setExtension(src.get(i).getExtension());
			item.setName(src.get(i).getName());
			item.setDate(src.get(i).getDate());
			item.setSize(src.get(i).getSize());
			// The header flag is copied too, so a grouped list from buildGroupedList keeps its
			// header rows.
			item.setHeader(src.get(i).isHeader());
			item.setDirectory(src.get(i).getDirectory());
			
			dst.add(item);
			
		}
		
	}
	
	/**
	 * Overwrites the six FileItem fields on dst with src's values; either argument null makes it a
	 * no-op.
	 */
	public static void copyDocument(FileItem src, FileItem dst){
		
		if(src == null || dst == null) return;
		
		dst.setExtension(src.getExtension());
		dst.setName(src.getName());
		dst.setDate(src.getDate());
		dst.setSize(src.getSize());
		dst.setHeader(src.isHeader());
		dst.setDirectory(src.getDirectory());
		
	}
	
	/**
	 * Whole units only, through integer division: 1023 gives "1023 bytes", 1536 gives "1 KB",
	 * 1048575 gives "1023 KB", and 5,500,000 gives "5 MB". Values at or above 1 GB are still shown
	 * in MB, e.g. "2048 MB". Negative sizes take the bytes branch.
	 */
	public static String formatFileSize(long s) {
        
        if(s < 1024) return s + " bytes";
        else if(1024 <= s && s < 1048576) return s / 1024 + " KB";
        else return s / 1048576 + " MB";    
       
     }  
	
	public static String formatDate(Date d) {

	    // A new formatter is built on every call; the pattern gives an unpadded day, full month
	    // name and four-digit year in the device's default locale.
	    DateFormat df = new SimpleDateFormat("d MMMM yyyy");

	     return df.format(d);
	}
	
	/**
	 * Maps a job status code to display text from string resources. Codes 1 and 10 both read as
	 * uploading, and 4 returns the literal "Ready" rather than a resource. An unlisted code, or a
	 * null application context, yields an empty string; a null c throws before that check.
	 */
	public static String getStatusText(int status, Context c) {
		
		Context context = c.getApplicationContext();		
		
		if(context != null) {
			
			switch(status) {
			
				case 3:
					 return context.getString(R.string.file_is_downloading);
				case 1:
					 return context.getString(R.string.file_is_uploading);
				case 4:
					return "Ready";
				case 2:
					return context.getString(R.string.file_is_converting);
				case 7:
					return context.getString(R.string.conversion_cancelled);
				case 5:
					return context.getString(R.string.conversion_failed_c);
				case 9:
					return context.getString(R.string.download_failed_c);
				case 6:
					return context.getString(R.string.file_not_found);
				case 10:
					return context.getString(R.string.file_is_uploading);
				case 8:
					return context.getString(R.string.upload_failed); 
			
			}		
				
		}
		
		return "";
		
	}
	
	/**
	 * Copies sixteen ConversionJob fields from src onto dest; a field not listed keeps dest's
	 * existing value. Object-valued fields share references with src. Either argument null makes
	 * it a no-op.
	 */
	public static void copyJob(ConversionJob src, ConversionJob dest) {
		
		if(src == null || dest == null) return;
		
		dest.setStatus(src.getStatus());
		dest.setInputPath(src.getInputPath());
		dest.setCreatedTime(src.getCreatedTime());
		dest.setOutputPath(src.getOutputPath());
		dest.setOutputName(src.getOutputName());
		dest.setDownloadUrl(src.getDownloadUrl());
		dest.setId(src.getId());
		dest.setName(src.getName());
		dest.setUploadUrl(src.getUploadUrl());
		dest.setFileSize(src.getFileSize());
		dest.setNotified(src.isNotified());
		dest.setProgress(src.getProgress());
		dest.setServerJobId(src.getServerJobId());
		dest.setExtension(src.getExtension());
		dest.setPageCount(src.getPageCount());
		dest.setConversionType(src.getConversionType());
		
	}
	
	/**
	 * Matches on id alone. jobs must be non-null, and every listed job and job itself need a
	 * non-null id, or a NullPointerException is thrown.
	 */
	public static boolean containsJob(ArrayList<ConversionJob> jobs, ConversionJob job) {
		
		for(int i = 0; i < jobs.size(); i++) {
			
			if(jobs.get(i).getId().equals(job.getId())) {
				
				return true;
				
			}
			
		}
		
		return false;
		
	}
	
/**
 * Returns a file name not yet present in the job's output directory. fileName is returned as is
 * when free; otherwise numbered names shortname(1), shortname(2) and so on are tried with the
 * job's output extension. Output names use that extension, not the original one. Returns null if
 * there is no output directory.
 */
public static String makeUniqueFileName(String fileName, ConversionJob job, Context c) {
        
        String special = ConversionClient.getFileExtension(job);
        
        // fileName must contain a dot: with none, lastIndexOf gives -1 and substring(0, -1)
        // throws.
        String shortname = fileName.substring(0, fileName.lastIndexOf('.'));
        
        File outputDir = ConversionClient.getOutputDirectory(c.getApplicationContext());
        
        if(outputDir == null) return null;
        
        ArrayList<String> eFilesNames = new ArrayList<String>();  
        
        File [] files = outputDir.listFiles();
        
        // An empty or unreadable directory cannot collide, so the name is returned unchanged.
        if(files == null || files.length == 0) return fileName;
        
        for(int i = 0; i < files.length; i++) {
        
        	eFilesNames.add(files[i].getName());
        	
        }
        
        String newFileName = fileName;
        
        boolean found = false;
        
        int number = 1;
        
        // Each pass rescans all existing names for the current candidate. A hit moves to the next
        // number and rescans, and the loop ends after a full pass with no hit. It always ends
        // because the directory snapshot is finite.
        do {
            
            found = false;   
            
            for(int i = 0; i < eFilesNames.size(); i++) {

                if(newFileName.equals(eFilesNames.get(i))) {

                	// E.g. fileName "report.pdf", special ".xlsx", existing "report.pdf" and
                	// "report(1).xlsx": first pass gives "report(1).xlsx", second gives
                	// "report(2).xlsx", third finds no match.
                	newFileName = shortname + "(" + number + ")" + special;
                	number++;
                	found = true;
                	
                	break;
                    
                }
                
            }
            
        } while(found);
        
        return newFileName;
        
    }
	
	/**
	 * Maps a bare extension, without a dot and in any case, to an icon; unknown extensions get the
	 * text icon. A null ext throws. The mapping matches getFileIconRes.
	 */
	public static int getExtensionIconRes(String ext) {
		
		 if(ext.toLowerCase().equals("doc") || ext.toLowerCase().equals("docx")) {
			 
			 return R.drawable.icon_file_docx;
			 
		 } else if(ext.toLowerCase().equals("xls") || ext.toLowerCase().equals("xlsx")) {
			 
			 return R.drawable.icon_file_xls;
			 
		 } else if(ext.toLowerCase().equals("ppt") || ext.toLowerCase().equals("pptx") || ext.toLowerCase().equals("pps")) {
			 
			 return R.drawable.icon_file_pptx;
			 
		 } else if(ext.toLowerCase().equals("odt")) {
			 
			 return R.drawable.icon_file_odt;
			 
		 } else if(ext.toLowerCase().equals("odp")) {
			 
			 return R.drawable.icon_file_odp;
			 
		 } else if(ext.toLowerCase().equals("ods")) {
			 
			 return R.drawable.icon_file_ods;
			 
		 } else if(ext.toLowerCase().equals("txt")) {
			 
			 return R.drawable.icon_file_txt;
			 
		 } else if(ext.toLowerCase().equals("log")) {
			 
			 return R.drawable.icon_file_log;
			 
		 } else if(ext.toLowerCase().equals("rtf")) {
			 
			 return R.drawable.icon_file_rtf;
			 
		 } else if(ext.toLowerCase().equals("mht")) {
			 
			 return R.drawable.icon_file_mht;
			 
		 } else if(ext.toLowerCase().equals("mhtml")) {
			 
			 return R.drawable.icon_file_mhtml;
			 
		 } else if(ext.toLowerCase().equals("pub")) {
			 
			 return R.drawable.icon_file_pub;
			 
		 } else if(ext.toLowerCase().equals("xps")) {
			 
			 return R.drawable.icon_file_xps;
			 
		 } else if(ext.toLowerCase().equals("bmp")) {
			 
			 return R.drawable.icon_file_bmp;
			 
		 } else if(ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")) {
			 
			 return R.drawable.output_1_file_icon;
			 
		 } else if(ext.toLowerCase().equals("gif")) {
			 
			 return R.drawable.icon_file_gif;
			 
		 } else if(ext.toLowerCase().equals("png")) {
			 
			 return R.drawable.icon_file_png;
			 
		 } else if(ext.toLowerCase().equals("tiff") || ext.toLowerCase().equals("tif")) {
			 
			 return R.drawable.icon_file_tiff;
			 
		 } else if(ext.toLowerCase().equals("pdf")) {
			 
			 return R.drawable.input_file_icon;
			 
		 } else return R.drawable.icon_file_txt;
		
	}
	
public static ConversionJob containsJobById(String id, ArrayList<ConversionJob> jobList) {
		
		if(id == null || jobList == null || jobList.size() <= 0) return null;
		
		for(int i = 0; i < jobList.size(); i++) {
			
			if(jobList.get(i).getId().equals(id))  
				return jobList.get(i);
			
		}
		
		return null;
		
	}
	
	/**
	 * Same mapping as getExtensionIconRes, read from the job's extension; a job with a null
	 * extension throws.
	 */
	public static int getFileIconRes(ConversionJob job) {
		
		 if(job.getExtension().toLowerCase().equals("doc") || job.getExtension().toLowerCase().equals("docx")) {
			 
			 return R.drawable.icon_file_docx;
			 
		 } else if(job.getExtension().toLowerCase().equals("xls") || job.getExtension().toLowerCase().equals("xlsx")) {
			 
			 return R.drawable.icon_file_xls;
			 
		 } else if(job.getExtension().toLowerCase().equals("ppt") || job.getExtension().toLowerCase().equals("pptx") || job.getExtension().toLowerCase().equals("pps")) {
			 
			 return R.drawable.icon_file_pptx;
			 
		 } else if(job.getExtension().toLowerCase().equals("odt")) {
			 
			 return R.drawable.icon_file_odt;
			 
		 } else if(job.getExtension().toLowerCase().equals("odp")) {
			 
			 return R.drawable.icon_file_odp;
			 
		 } else if(job.getExtension().toLowerCase().equals("ods")) {
			 
			 return R.drawable.icon_file_ods;
			 
		 } else if(job.getExtension().toLowerCase().equals("txt")) {
			 
			 return R.drawable.icon_file_txt;
			 
		 } else if(job.getExtension().toLowerCase().equals("log")) {
			 
			 return R.drawable.icon_file_log;
			 
		 } else if(job.getExtension().toLowerCase().equals("rtf")) {
			 
			 return R.drawable.icon_file_rtf;
			 
		 } else if(job.getExtension().toLowerCase().equals("mht")) {
			 
			 return R.drawable.icon_file_mht;
			 
		 } else if(job.getExtension().toLowerCase().equals("mhtml")) {
			 
			 return R.drawable.icon_file_mhtml;
			 
		 } else if(job.getExtension().toLowerCase().equals("pub")) {
			 
			 return R.drawable.icon_file_pub;
			 
		 } else if(job.getExtension().toLowerCase().equals("xps")) {
			 
			 return R.drawable.icon_file_xps;
			 
		 } else if(job.getExtension().toLowerCase().equals("bmp")) {
			 
			 return R.drawable.icon_file_bmp;
			 
		 } else if(job.getExtension().toLowerCase().equals("jpg") || job.getExtension().toLowerCase().equals("jpeg")) {
			 
			 return R.drawable.output_1_file_icon;
			 
		 } else if(job.getExtension().toLowerCase().equals("gif")) {
			 
			 return R.drawable.icon_file_gif;
			 
		 } else if(job.getExtension().toLowerCase().equals("png")) {
			 
			 return R.drawable.icon_file_png;
			 
		 } else if(job.getExtension().toLowerCase().equals("tiff") || job.getExtension().toLowerCase().equals("tif")) {
			 
			 return R.drawable.icon_file_tiff;
			 
		 } else if(job.getExtension().toLowerCase().equals("pdf")) {
			 
			 return R.drawable.input_file_icon;
			 
		 } else return R.drawable.icon_file_txt;
		
	}
	
	/**
	 * Derives the conversion-type string from the job's extension, using the same type names that
	 * getJobIconRes branches on. Any extension not listed, including "pdf", falls back to
	 * "TXT2PDF".
	 */
	public static String getConversionType(ConversionJob job) {
		
		 if(job.getExtension().toLowerCase().equals("doc") || job.getExtension().toLowerCase().equals("docx")) {
			 return "DOC2PDF";
		 } else if(job.getExtension().toLowerCase().equals("xls") || job.getExtension().toLowerCase().equals("xlsx")) {
			 return "XLS2PDF";
		 } else if(job.getExtension().toLowerCase().equals("ppt") || job.getExtension().toLowerCase().equals("pptx") || job.getExtension().toLowerCase().equals("pps")) {
			 return "PPTX2PDF";
		 } else if(job.getExtension().toLowerCase().equals("odt")) {
			 return "ODT2PDF";
		 } else if(job.getExtension().toLowerCase().equals("odp")) {
			 return "ODP2PDF";
		 } else if(job.getExtension().toLowerCase().equals("ods")) {
			 return "ODS2PDF";
		 } else if(job.getExtension().toLowerCase().equals("txt")) {
			 return "TXT2PDF";
		 } else if(job.getExtension().toLowerCase().equals("log")) {
			 return "LOG2PDF";
		 } else if(job.getExtension().toLowerCase().equals("rtf")) {
			 return "RTF2PDF";
		 } else if(job.getExtension().toLowerCase().equals("mht")) {
			 return "MHT2PDF";
		 } else if(job.getExtension().toLowerCase().equals("mhtml")) {
			 return "MHTML2PDF";
		 } else if(job.getExtension().toLowerCase().equals("pub")) {
			 return "PUB2PDF";
		 } else if(job.getExtension().toLowerCase().equals("xps")) {
			 return "XPS2PDF";
		 } else if(job.getExtension().toLowerCase().equals("bmp")) {
			 return "BMP2PDF";
		 } else if(job.getExtension().toLowerCase().equals("jpg") || job.getExtension().toLowerCase().equals("jpeg")) {
			 return "JPG2PDF";
		 } else if(job.getExtension().toLowerCase().equals("gif")) {
			 return "GIF2PDF";
		 } else if(job.getExtension().toLowerCase().equals("png")) {
			 return "PNG2PDF";
		 } else if(job.getExtension().toLowerCase().equals("tiff") || job.getExtension().toLowerCase().equals("tif")) {
			 return "TIFF2PDF";
		 } else return "TXT2PDF";
		
	}
	
	/**
	 * Returns the localized label for the conversion implied by the job's extension, following the
	 * same grouping as getConversionType. The text-to-PDF label is the fallback.
	 */
	public static String getConversionLabel(ConversionJob job, Context c) {
		
		 if(job.getExtension().toLowerCase().equals("doc") || job.getExtension().toLowerCase().equals("docx")) {
			 return c.getString(R.string.doc_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("xls") || job.getExtension().toLowerCase().equals("xlsx")) {
			 return c.getString(R.string.xls_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("ppt") || job.getExtension().toLowerCase().equals("pptx") || job.getExtension().toLowerCase().equals("pps")) {
			 return c.getString(R.string.ppt_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("odt")) {
			 return c.getString(R.string.writer_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("odp")) {
			 return c.getString(R.string.impress_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("ods")) {
			 return c.getString(R.string.calc_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("txt")) {
			 return c.getString(R.string.text_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("log")) {
			 return c.getString(R.string.log_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("rtf")) {
			 return c.getString(R.string.rtf_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("mht")) {
			 return c.getString(R.string.mth_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("mhtml")) {
			 return c.getString(R.string.mthml_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("pub")) {
			 return c.getString(R.string.pub_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("xps")) {
			 return c.getString(R.string.xps_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("bmp")) {
			 return c.getString(R.string.bmp_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("jpg") || job.getExtension().toLowerCase().equals("jpeg")) {
			 return c.getString(R.string.jpg_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("gif")) {
			 return c.getString(R.string.gif_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("png")) {
			 return c.getString(R.string.png_to_pdf);
		 } else if(job.getExtension().toLowerCase().equals("tiff") || job.getExtension().toLowerCase().equals("tif")) {
			 return c.getString(R.string.tiff_to_pdf);
		 } else return c.getString(R.string.text_to_pdf);
		
	}
	
	/**
	 * Turns any display name into a percent-encoded, slash-free string; e.g. "my file/v2.pdf"
	 * becomes "my filev2.pdf", then "my+filev2.pdf", then "my%20filev2.pdf".
	 */
	public static String sanitizeFileName(String s) {
		
		// Only null, "" and a single space are replaced; a name of two spaces passes through and
		// encodes to "%20%20".
		if(s == null || s.equals("") || s.equals(" ")) s = "unknown";
		
		// Slashes are removed before encoding, so URLEncoder never turns them into "%2F".
		if(s.contains("/")) s = s.replaceAll("/", "");
		
		try {
			
			 s = URLEncoder.encode(s, "UTF-8");
			 // URLEncoder writes spaces as "+" and a literal "+" as "%2B", so this swap touches
			 // only former spaces.
			 s = s.replace("+", "%20");
			
		} catch (UnsupportedEncodingException e) {
			
			// UTF-8 is a required charset on Java platforms, so this branch is not expected; if it
			// did run, s would be returned slash-free but unencoded.
			FirebaseCrashlytics.getInstance().recordException(e);
			
		}
        
        return s;
        
    }
	
	/**
	 * Joins the build's manufacturer and model with one space, e.g. manufacturer "Acme" and model
	 * "X1" give "Acme X1".
	 */
	public static String getDeviceName() {
		
		String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    
	   return manufacturer + " " + model;
	    
  }
	
	/**
	 * The sixteen lifetime product ids, the base id and suffixes _1 to _15, map to one purchase
	 * title; any other id, including the business ids, gets the all-conversions title. A null
	 * product throws.
	 */
	public static String getPurchaseTitle(String product, Context context) {
		
		if(product.equals("com.talmelia.pdf2excel.lifetime") ||
				product.equals("com.talmelia.pdf2excel.lifetime_1") ||
				product.equals("com.talmelia.pdf2excel.lifetime_2") ||
				product.equals("com.talmelia.pdf2excel.lifetime_3") ||
				product.equals("com.talmelia.pdf2excel.lifetime_4") ||
				product.equals("com.talmelia.pdf2excel.lifetime_5") ||
				product.equals("com.talmelia.pdf2excel.lifetime_6") ||
				product.equals("com.talmelia.pdf2excel.lifetime_7") ||
				product.equals("com.talmelia.pdf2excel.lifetime_8") ||
				product.equals("com.talmelia.pdf2excel.lifetime_9") ||
				product.equals("com.talmelia.pdf2excel.lifetime_10") ||
				product.equals("com.talmelia.pdf2excel.lifetime_11") ||
				product.equals("com.talmelia.pdf2excel.lifetime_12") ||
				product.equals("com.talmelia.pdf2excel.lifetime_13") ||
				product.equals("com.talmelia.pdf2excel.lifetime_14") ||
				product.equals("com.talmelia.pdf2excel.lifetime_15"))
			return context.getString(R.string.pdf_to_word_purchase);
		
			return context.getString(R.string.all_conversinos_purchase);
		
	}
	
/**
 * Builds, but does not post, a failure notification on NotificationReceiver's channel. Its body is
 * text followed by the localized failure phrase, and tapping it opens MainActivity and dismisses
 * it.
 */
public static Notification buildFailureNotification(Context c, String text, String title) {
		
		 Intent intent = new Intent(c, MainActivity.class);
		 
		 // Request code 0 with FLAG_UPDATE_CURRENT means every notification built here shares one
		 // PendingIntent whose extras are refreshed by the newest call.
		 PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		 NotificationCompat.Builder builder = new NotificationCompat.Builder(c, NotificationReceiver.CHANNEL_ID)        		
	                .setSmallIcon(R.drawable.ic_error_white_24dp)
	                .setColor(c.getResources().getColor(R.color.red))
	                .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.large_icon_n))                
	                .setTicker(c.getString(R.string.conversion_failed_c))               
	                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
	                .setContentTitle(title)
	                .setContentText(text + " " + c.getString(R.string.failed_to_convert))
	                .setContentIntent(pendingIntent)
	                .setAutoCancel(true);
	              
	        return builder.build();
		
	}
	
/**
 * True when AppPreferences reports either an active subscription or the all-conversions purchase.
 */
public static boolean hasPurchased(Context c) {
		
		AppPreferences appPreferences = new AppPreferences(c);
		
		return appPreferences.isUserSubscribed() || appPreferences.isAllConversionsPurchase();
		
	}
	
// Stores the job unless a job with the same id is already listed and none of those is cancelled
public static boolean handleDuplicateJob(Context c, int index, ArrayList<ConversionJob> jobs, ArrayList<ConversionJob> runningJobs) {
	
	// Starts true so that a job whose id matches no running job is stored.
	boolean insertJob = true;

	// Remembers any cancelled match, because a later non-cancelled match can reset insertJob to
	// false after it.
	boolean replaceCancelledJob = false;
	
    for(int x = 0; x < runningJobs.size(); x++) {
        
        // The job at index is checked against every running job; a match blocks insertion
        // unless that match has status 7, so a single status-7 match re-enables insertion even if
        // other matches were seen earlier.
        if(jobs.get(index).getId().equals(runningJobs.get(x).getId())) {
            
                insertJob = false;
            
            if(runningJobs.get(x).getStatus() == 7) {
                
                replaceCancelledJob = true;
                
                insertJob = true;
                
            }
            
        }
        
    }
    
    // Running jobs with matching ids and statuses 2 then 7 set insertJob false then true; with 7
    // then 2, insertJob ends false but replaceCancelledJob keeps insertion on.
    if(insertJob || replaceCancelledJob) {
        
    	AppPreferences appPreferences = new AppPreferences(c);
        
        // Persists the job at index through AppPreferences; index must be valid for jobs, and
        // runningJobs itself is not changed.
        appPreferences.insertFile(jobs.get(index));
        
        return true;
                 
    } 
    
    return false;
	
}

/**
 * key and value are always stored; the extra pair is added only when both its key and value are
 * non-null, so a half-given pair is dropped.
 */
public static Bundle buildBundle(String key, String value, String extraKey, String extraValue) {
	
	Bundle bundle = new Bundle();
	
	bundle.putString(key, value);
	
	if(extraKey != null && extraValue != null) {
	
			bundle.putString(extraKey, extraValue);
		
	}
	
	return bundle;
	
}
	
	/**
	 * Categories 1 to 9 give the business id with the same numeric suffix; any other value, such
	 * as 0, 10 or -1, keeps the _10 default.
	 */
	public static String getBusinessProductId(int category) {
		
		String bProductId = "com.talmelia.pdf2excel.businessextension_10";
		
		switch(category) {
		
		case 1:
			bProductId = "com.talmelia.pdf2excel.businessextension_1"; 
			break;
		case 2:
			bProductId = "com.talmelia.pdf2excel.businessextension_2"; 
			break;
		case 3:
			bProductId = "com.talmelia.pdf2excel.businessextension_3"; 
			break;
		case 4:
			bProductId = "com.talmelia.pdf2excel.businessextension_4"; 
			break;
		case 5:
			bProductId = "com.talmelia.pdf2excel.businessextension_5"; 
			break;
		case 6:
			bProductId = "com.talmelia.pdf2excel.businessextension_6"; 
			break;
		case 7:
			bProductId = "com.talmelia.pdf2excel.businessextension_7"; 
			break;
		case 8:
			bProductId = "com.talmelia.pdf2excel.businessextension_8"; 
			break;
		case 9:
			bProductId = "com.talmelia.pdf2excel.businessextension_9"; 
			break;
		
		}
		
		return bProductId;
		
	}
	
	/**
	 * Categories 1 to 9 and 11 to 15 give the lifetime id with that suffix; 10 and any other value
	 * keep the _10 default set above the switch.
	 */
	public static String getLifetimeProductId(int category) {
		
		String lProductId = "com.talmelia.pdf2excel.lifetime_10";
		
		switch(category) {
		
		case 1:
			lProductId = "com.talmelia.pdf2excel.lifetime_1"; 
			break;
		case 2:
			lProductId = "com.talmelia.pdf2excel.lifetime_2"; 
			break;
		case 3:
			lProductId = "com.talmelia.pdf2excel.lifetime_3"; 
			break;
		case 4:
			lProductId = "com.talmelia.pdf2excel.lifetime_4"; 
			break;
		case 5:
			lProductId = "com.talmelia.pdf2excel.lifetime_5"; 
			break;
		case 6:
			lProductId = "com.talmelia.pdf2excel.lifetime_6"; 
			break;
		case 7:
			lProductId = "com.talmelia.pdf2excel.lifetime_7"; 
			break;
		case 8:
			lProductId = "com.talmelia.pdf2excel.lifetime_8"; 
			break;
		case 9:
			lProductId = "com.talmelia.pdf2excel.lifetime_9"; 
			break;
			
		case 11:
			lProductId = "com.talmelia.pdf2excel.lifetime_11"; 
			break;
		case 12:
			lProductId = "com.talmelia.pdf2excel.lifetime_12"; 
			break;
		case 13:
			lProductId = "com.talmelia.pdf2excel.lifetime_13"; 
			break;
		case 14:
			lProductId = "com.talmelia.pdf2excel.lifetime_14"; 
			break;
		case 15:
			lProductId = "com.talmelia.pdf2excel.lifetime_15"; 
			break;
		
		}
		
		return lProductId;
		
	}
	
	/**
	 * Returns true for every input; the context is not read.
	 */
	public static boolean isUnlocked(Context c) {
		
		return true;
		
	}

}
