/*
 * Unpacks a zip archive into a per-content folder under the app's book directory and serves those
 * files back as FileModel streams. Most entries are passed through the Encryption instance as they
 * are written, while some path fragments and listed extensions are copied as plain bytes. The read
 * methods locate a file by bare name anywhere under the content folder and decrypt it depending on
 * a ".enc" suffix or an "oldContentFlag" marker file. Helpers copy a stream into a byte array or
 * into a temp file, and recursive deletes clear the temp folder or the whole content folder.
 */
package com.ixnonia.android.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnZipper implements Serializable {
    private static final String TAG = "UnZipper";
    private static final int BUFFER_SIZE = 1024;

    /**
     * Transient, so it is not serialized and is null after deserialization until setContext is
     * called again.
     */
    private transient Context context;
    private File internalBookDirectory;
    /**
     * Preferred storage root; it is null when Android cannot give an external files directory, and
     * unZipAndEncrypt then falls back to internalBookDirectory.
     */
    private File externalBookDirectory;
    private File tempDirectory;
    private String contentDirectory;
    private UnZipperListener listener;
    private Encryption encryption;
    /**
     * Entries whose extension, compared case-sensitively, is in this list are written unencrypted
     * by unZipAndEncrypt.
     */
    private List<String> doNotEncryptList;

    public interface UnZipperListener {
        void onFileUnzippedAndEncrypted(int percentComplete);
    }

    /**
     * Uses the application context and the default MultipleKeyEncryption, with no progress
     * listener.
     */
    public UnZipper(String folderName) {
        this(folderName, (UnZipperListener) null, null);
    }

    public UnZipper(String folderName, Encryption encryption, String ... doNotEncrypt) {
        // The exception list only exists once the delegated constructor has run, so the extra
        // extensions and the replacement encryption have to be applied afterwards.
        this(folderName, (UnZipperListener) null, null);

        this.doNotEncryptList.addAll(Arrays.asList(doNotEncrypt));
        this.encryption = encryption;
    }

    public UnZipper(String folderName, UnZipperListener listener, Context context) {
        this.contentDirectory = folderName;
        // Has to run first because the encryption lookup and the directory lookups below all read
        // this.context.
        setContext(context);
        this.encryption = MultipleKeyEncryption.getInstance(this.context);
        this.internalBookDirectory = this.context.getDir(this.context.getResources().getString(R.string.book_directory), Context.MODE_PRIVATE);
        this.externalBookDirectory = this.context.getExternalFilesDir(this.context.getResources().getString(R.string.book_directory));
        this.tempDirectory = this.context.getDir("Temp", Context.MODE_PRIVATE);
        this.listener = listener;

        // Exceptions to encryption - list of file extensions lowercase (without the period) which should not be encrypted on unzipping
        this.doNotEncryptList = new ArrayList<>();
        this.doNotEncryptList.add("opf");
    }

    /**
     * A null argument falls back to the application-wide context, so this.context is never set to
     * null here.
     */
    public void setContext(Context context) {
        if (context == null) {
            this.context = CommonUtilsApplication.getContext();
        } else {
            this.context = context;
        }
    }

    /**
     * Returns true only when every entry was written and the source zip was deleted, and false on
     * any IOException. Entries are iterated with ZipInputStream, but each file's bytes are read
     * from the ZipFile opened on the same archive.
     */
    public boolean unZipAndEncrypt(File fileToUnzip) {
        boolean result = false;
        ZipFile zipFile = null;
        File outputDir = null;
        ZipInputStream zis = null;
        FileInputStream fis = null;
        FileModel model = null;

        try {
            zipFile = new ZipFile(fileToUnzip);
            fis = new FileInputStream(fileToUnzip);
            zis = new ZipInputStream(fis);

            // The external book directory is used whenever it exists, otherwise the private
            // internal one.
            if (this.externalBookDirectory != null) {
                outputDir = new File(this.externalBookDirectory, this.contentDirectory);
            } else {
                outputDir = new File(this.internalBookDirectory, this.contentDirectory);
            }

            // The total includes directory entries, so it is the denominator for the progress
            // percentage.
            int zipSize = zipFile.size();
            int extractSizeCounter = 0;

            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                extractSizeCounter += 1;
                // Directory entries are only created. They count toward progress but do not fire
                // the listener.
                if (ze.isDirectory()) {
                    File dirs = resolveEntry(outputDir, ze.getName());
                    dirs.mkdirs();
                } else {
                    // Called only for its check: it throws IOException when the entry's canonical
                    // path leaves outputDir, which aborts the extraction through the catch block.
                    resolveEntry(outputDir, ze.getName());
                    model = new FileModel(zipFile.getInputStream(ze), outputDir + "/" + ze.getName());
                    // Check to see if file needs to be encrypted
                    String ext = ze.getName();
                    if (ext.contains(".")) {
                        ext = ext.substring(ext.lastIndexOf(".") + 1, ext.length());
                    }
                    // Any entry whose path contains these fragments, or whose extension is listed,
                    // is copied byte for byte. Every other file goes through encryption.encrypt,
                    // which writes it and returns the model to close.
                    if (ze.getName().contains("cp_index") || ze.getName().contains("fonts") ||
                            ze.getName().contains("META-INF") || this.doNotEncryptList.contains(ext)) {
                        File f = new File(model.getFullPathName());
                        // The parent folders are created here because a file entry may appear
                        // before, or without, its directory entry.
                        f.getParentFile().mkdirs();
                        f.createNewFile();
                        OutputStream output = new FileOutputStream(f);
                        InputStream input = model.getInputStream();
                        int read;
                        try {
                            byte[] bytes = new byte[BUFFER_SIZE];
                            while ((read = input.read(bytes)) != -1) {
                                output.write(bytes, 0, read);
                            }
                        } finally {
                            output.close();
                            input.close();
                        }
                    } else {
                        model = encryption.encrypt(model);
                    }
                    model.close();
                    zis.closeEntry();

                    if (listener != null) {
                        // Convert the extracted entry count to a percentage of the total zip entries.
                        listener.onFileUnzippedAndEncrypted((extractSizeCounter * 100)/zipSize);
                    }
                }
            }
            // The source archive is removed only after every entry has been handled.
            fileToUnzip.delete();
            result = true;
        } catch (IOException e) {
            result = false;
            final String message = (e.getMessage() == null) ? "Null error message" : e.getMessage();
            Log.e(TAG, message);
            if (outputDir != null) {
                // Tries to remove the output folder after a failed extraction.
                outputDir.delete();
            }
        } finally {
            // Any of these may still be null if an earlier step failed. The NullPointerException
            // from closing a null one is caught and logged, like a close failure.
            final Closeable [] closeables = {zis, zipFile, fis, model};
            for (Closeable c : closeables) {
                try {
                    c.close();
                } catch (IOException | NullPointerException e) {
                    final String message = (e.getMessage() == null) ? "Null error message" : e.getMessage();
                    Log.e(TAG, message);
                }
            }
        }

        return result;
    }

    /**
     * Canonicalising both paths resolves ".." segments and links. The target is accepted only if
     * it equals outputDir or lies below it followed by a separator, so a sibling such as "book2"
     * does not pass for "book".
     */
    private static File resolveEntry(File outputDir, String entryName) throws IOException {
        File target = new File(outputDir, entryName);
        String basePath = outputDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    /**
     * Only the last path segment is used and anything from the last '#' on is dropped, e.g.
     * "text/ch1.xhtml#p4" becomes "ch1.xhtml". The first file with that name anywhere under the
     * content folder is returned. If none exists, "<name>.enc" is tried and always decrypted.
     */
    public FileModel retrieveFileByName(String fileName) throws FileNotFoundException {
        File currentDirectory;

        if (fileName.contains("/")) {
            int lastIndex = fileName.lastIndexOf("/");
            fileName = fileName.substring(lastIndex + 1, fileName.length());
        }

        if(fileName.contains("#")){
             fileName = fileName.substring(0, fileName.lastIndexOf("#"));
        }

        // Falls back to the internal directory only when the external content folder does not
        // exist.
        currentDirectory = new File(this.externalBookDirectory, this.contentDirectory);

        if (!currentDirectory.exists()) {
            currentDirectory = new File(this.internalBookDirectory, this.contentDirectory);
        }
        // Try to find the file without .enc first
        File model = findFile(currentDirectory, fileName);
        if (model != null) {
            FileModel fileModel;
            // Check to see if we need to do any decryption
            File oldContentFlag = new File(currentDirectory, "oldContentFlag");
            // Without the marker file, a plain-named file is returned as stored. With it, a file
            // is decrypted unless it is an .opf, container.xml, under cp_index/, or the content
            // folder has the one listed name.
            if (!oldContentFlag.exists()) { // Package is not decrypted by default
               fileModel = new FileModel(new FileInputStream(model), model.getName());
            } else { // Package must be decrypted
               // Check any exceptions to decryption
               if (model.getName().endsWith(".opf") || model.getName().equals("container.xml") ||
                       model.getAbsolutePath().contains("cp_index/") || this.contentDirectory.equals("0449C4C4-EE83-4D9F-A4EF-C6B4F93E9F15")) {
                   fileModel = new FileModel(new FileInputStream(model), model.getName());
               } else {
                   FileModel encryptedFile = new FileModel(new FileInputStream(model), model.getName());
                   fileModel = encryption.decrypt(encryptedFile);
               }
            }
            return fileModel;
        } else {
            fileName += ".enc";
            model = findFile(currentDirectory, fileName);
            if (model != null) {
                // Strips the final extension so the returned model carries the name without
                // ".enc", e.g. "ch1.xhtml.enc" becomes "ch1.xhtml".
                String decryptedFileName = model.getName().substring(0, model.getName().lastIndexOf("."));
                FileModel encryptedFile = new FileModel(new FileInputStream(model), decryptedFileName);
                FileModel fileModel = encryption.decrypt(encryptedFile);
                return fileModel;
            } else {
                throw new FileNotFoundException("File was not found! " + fileName);
            }
        }
    }

    /**
     * Resolves the name like retrieveFileByName, but never decrypts. The returned model carries
     * the absolute path rather than just the file name.
     */
    public FileModel retrieveFileByNameNoDecrypt(String fileName) throws FileNotFoundException {
        File currentDirectory;

        if (fileName.contains("/")) {
            int lastIndex = fileName.lastIndexOf("/");
            fileName = fileName.substring(lastIndex + 1, fileName.length());
        }

        if(fileName.contains("#")){
            fileName = fileName.substring(0, fileName.lastIndexOf("#"));
        }

        currentDirectory = new File(this.externalBookDirectory, this.contentDirectory);

        if (!currentDirectory.exists()) {
            currentDirectory = new File(this.internalBookDirectory, this.contentDirectory);
        }

        FileModel fileModel;
        // Try to find the file without .enc first
        File model = findFile(currentDirectory, fileName);
        if (model != null) {
            fileModel = new FileModel(new FileInputStream(model), model.getAbsolutePath());
        } else {
            fileName += ".enc";
            model = findFile(currentDirectory, fileName);
            if (model != null) {
                fileModel = new FileModel(new FileInputStream(model), model.getAbsolutePath());
            } else {
                throw new FileNotFoundException("File was not found! " + fileName);
            }
        }

        return fileModel;
    }

    /**
     * Lists only the direct children of the first directory named folder under the content folder,
     * and gives an empty list when no such directory is found.
     */
    public List<String> retrieveFileNamesInFolder(String folder) {
        File dir;
        File currentDirectory;
        currentDirectory = new File(this.externalBookDirectory, this.contentDirectory);

        if (!currentDirectory.exists()) {
            currentDirectory = new File(this.internalBookDirectory, this.contentDirectory);
        }
        dir = findDirectory(currentDirectory, folder);

        File[] files = dir == null ? new File[0] : dir.listFiles();
        List<String> fileNames = new ArrayList<String>();

        for (File file : files) {
            // Any name containing ".enc" loses everything from its last dot, e.g. "a.enc" becomes
            // "a".
            if (file.getName().contains(".enc")) {
                // If there is an .enc, return the file name without the .enc
                fileNames.add(file.getName().substring(0, file.getName().lastIndexOf(".")));
            } else {
                fileNames.add(file.getName());
            }
        }

        return fileNames;
    }

    /**
     * Depth-first search in listFiles order that returns the first directory whose name matches,
     * including the starting directory itself, or null.
     */
    protected File findDirectory(File directory, String directoryName) {
        File fileToReturn = null;
        File[] files = directory.listFiles();

        if (directory.getName().equals(directoryName)) {
            fileToReturn = directory;
        } else if (files != null) {
            for (File file : files) {
                // Once a match is found the loop stops, so later siblings are never searched.
                if (fileToReturn == null) {
                    if (file.isDirectory()) {
                        fileToReturn = findDirectory(file, directoryName);
                    }
                } else {
                    break;
                }
            }
        }

        return fileToReturn;
    }

    /**
     * Checks for an exact name match in this directory first, then searches subdirectories
     * depth-first. It returns the first match, or null when nothing matches or the directory
     * cannot be listed.
     */
    protected File findFile(File directory, final String fileName) {
        File fileToReturn = null;
        File[] filteredFiles = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.equals(fileName);
            }
        });

        // If we found the file in this directory return it
        if (filteredFiles != null && filteredFiles.length == 1) {
            return filteredFiles[0];
        }

        // otherwise recurse through all the child directories until we find it
        File[] files = directory.listFiles();
        if (files == null) return null;

        for (File file : files) {
            if (fileToReturn == null) {
                if (file.isDirectory()) {
                    fileToReturn = findFile(file, fileName);
                }
            } else {
                break;
            }
        }

        return fileToReturn;
    }

    /**
     * Reads the model's stream to its end in 4096-byte chunks and returns the collected bytes, or
     * null if a read fails. The model is closed in every case.
     */
    public byte[] fileModelToByteArray(FileModel model) {
        byte[] bytes = null;
        ByteArrayOutputStream bos = null;

        try {
            byte[] buf = new byte[4096];

            bos = new ByteArrayOutputStream();

            for (int readNum; (readNum = model.getInputStream().read(buf)) != -1;) {
                bos.write(buf, 0, readNum);
            }
            bytes = bos.toByteArray();
        } catch (IOException e) {
            final String message = (e.getMessage() == null) ? "Null error message" : e.getMessage();
            Log.e(TAG, message);
            bytes = null;
        } finally {
            try {
                bos.close();
            } catch (IOException | NullPointerException e) {
                final String message = (e.getMessage() == null) ? "Null error message" : e.getMessage();
                Log.e(TAG, message);
            }

            model.close();
        }

        return bytes;
    }

    /**
     * Copies the model's stream to a file at its full path name inside the temp directory. It
     * returns null if the model or its stream is null, or on any exception, and closes the model
     * once copying has been attempted.
     */
    public File writeTemporaryFile(FileModel model) {
        File tempFile = null;
        OutputStream output = null;
        int read;

        if (model != null && model.getInputStream() != null) {
            try {
                tempFile = new File(this.tempDirectory, model.getFullPathName());
                output = new FileOutputStream(tempFile);
                byte[] bytes = new byte[BUFFER_SIZE];

                while((read = model.getInputStream().read(bytes)) != -1) {
                    output.write(bytes, 0, read);
                }
            } catch (Exception e) {
                final String message = (e.getMessage() == null) ? "Null error message" : e.getMessage();
                Log.e(TAG, message);
                tempFile = null;
            } finally {
                try {
                    // output is null if the FileOutputStream could not be opened. The resulting
                    // NullPointerException is caught and logged.
                    output.close();
                } catch (IOException | NullPointerException e) {
                    final String message = (e.getMessage() == null) ? "Null error message" : e.getMessage();
                    Log.e(TAG, message);
                }

                model.close();
            }
        }

        return tempFile;
    }

    public void deleteAllTempFiles() {
        this.deleteDirectory(this.tempDirectory);
    }

    /**
     * Removes the content folder from whichever of the two roots the lookup below selects, using
     * the same external-first rule as the read methods.
     */
    public void deleteLocalContent() {
        File currentDirectory = new File(this.externalBookDirectory, this.contentDirectory);

        if (!currentDirectory.exists()) {
            currentDirectory = new File(this.internalBookDirectory, this.contentDirectory);
        }
        deleteDirectory(currentDirectory);
    }

    /**
     * Files and subfolders are removed before the folder itself, because File.delete only removes
     * an empty directory.
     */
    public void deleteDirectory(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }
        // Also runs when the directory does not exist, in which case File.delete just returns
        // false.
        directory.delete();
    }
}
