package com.raldavik.bookreader.pdb2.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Class used to manage file operations
 */
public class FileUtils {

    /**
     * File extension of PDB eBooks
     */
    public static final String PDB_FILE_EXTENSION = ".pdb";

    /**
     * File extension of UPDB eBooks
     */
    public static final String UPDB_FILE_EXTENSION = ".updb";

    /**
     * Determines if external storage is available.
     * 
     * @return true if the external storage is available. false otherwise
     */
    public static boolean isExternalStorageAvailable() {
        // Only a fully mounted volume counts; a read-only mount reports false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the absolute path of external storage
     * 
     * @return the absolute path of external storage
     */
    public static String getExternalStoragePath() {
        // This fallback is returned when the platform call throws; the failure is only logged.
        String path = "/mnt/sdcard";
        try {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch (Exception ex) {
            Log.e("FileUtils", ex.getMessage(), ex);
        }
        Log.d("KAIM", "path: " + path);
        return path;
    }

    /**
     * Returns the eBooks directory, creating it if it does not exist
     * 
     * @param context
     *            the application context
     * @return the eBooks directory
     */
    public static File getRepository(Context context) {
        // A new SettingUtils is built on each call, so the directory name is read from preferences
        // again every time.
        return getRepository(new SettingUtils(context));
    }

    /**
     * Returns the eBooks directory, creating it if it does not exist
     * 
     * @param settings
     *            the settings holding the directory name
     * @return the eBooks directory
     */
    public static File getRepository(SettingUtils settings) {
        String path = getRepositoryPath(settings);
        File directory = new File(path);
        // The result of mkdirs is not checked, so callers must not assume the returned directory
        // exists.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    public static String getRepositoryPath(Context context) {
        return getRepositoryPath(new SettingUtils(context));
    }

    /**
     * Returns the eBooks directory path inside external storage,
     * e.g. /mnt/sdcard/MyBooks/eBook
     * 
     * @param settings
     *            the settings holding the directory name
     * @return the eBooks directory path
     */
    public static String getRepositoryPath(SettingUtils settings) {
        // The directory name is appended as stored and may itself hold separators, so
        // "MyBooks/eBook" yields a path two levels below the storage root.
        return new StringBuilder(getExternalStoragePath()).append(File.separator)
                .append(settings.getDirectoryName()).toString();
    }

    /**
     * fileName may be a relative path such as "novels/a.pdb", in the form getSupportedFileNames
     * returns.
     */
    public static String getRepositoryFilePath(Context context, String fileName) {
        return new StringBuilder(getRepositoryPath(context))
                .append(File.separator).append(fileName).toString();
    }

    public static String getRepositoryFilePath(SettingUtils settings,
            String fileName) {
        return new StringBuilder(getRepositoryPath(settings))
                .append(File.separator).append(fileName).toString();
    }

    /**
     * Returns the list of eBooks
     * 
     * @param context
     *            the application context
     * @return the list of eBooks
     */
    public static ArrayList<String> getSupportedFileNames(Context context) {
        // Each list is sorted on its own, so the result holds all ".pdb" entries in order, then
        // all ".updb" entries; it is not sorted as a whole. Sub directories are walked once for
        // each extension.
        ArrayList<String> pdbNames = getFileNames(context,
                PDB_FILE_EXTENSION);
        ArrayList<String> updbNames = getFileNames(context,
                UPDB_FILE_EXTENSION);
        ArrayList<String> bookNames = new ArrayList<String>(pdbNames);
        bookNames.addAll(updbNames);
        return bookNames;
    }

    /**
     * eBook 디렉터리로부터 하위 디렉터리까지 리스트를 가져온다. 디렉터리가 존재하지 않으면 디렉터리를 만들고 빈 리스트가 리턴된다.
     * 
     * @param context
     *            the application context
     * @param extension
     *            the file extension to look for
     * @return the sorted file names, relative to the eBook directory
     */
    private static ArrayList<String> getFileNames(Context context,
            final String extension) {
        ArrayList<String> names = new ArrayList<String>();
        String repositoryPath = getRepositoryPath(context);
        File repository = new File(repositoryPath);
        if (repository.exists()) {
            File[] files = repository.listFiles(new FilenameFilter() {

                // Accepts names ending in the extension, compared in lower case, and directories,
                // whatever their names.
                @Override
                public boolean accept(File dir, String filename) {
                    String tempFileName = filename.toLowerCase();
                    boolean hasExtension = tempFileName.endsWith(extension);
                    return hasExtension || new File(dir, filename).isDirectory();
                }
            });
            // listFiles returns null when the path is not a readable directory.
            if (files != null) {
                for (File file : files) {
                    // Compared in lower case like the filter, so "BOOK.PDB" is listed too.
                    if (file.getName().toLowerCase().endsWith(extension)) {
                        // At the top level the bare name already is the path relative to the
                        // repository.
                        names.add(file.getName());
                    } else if (file.isDirectory()) {
                        getFileNames(repositoryPath, file, names, extension);
                    }
                }
            }
            // Natural String order, so upper case sorts before lower case and nested entries sort
            // by their full relative path.
            Collections.sort(names);
            return names;
        } else {
            // A missing repository is created and an empty list is returned.
            repository.mkdirs();
        }
        return names;
    }

    /**
     * Adds the eBooks found under the specified directory to the list,
     * as paths relative to the eBook directory
     * 
     * @param repositoryPath
     *            the eBook directory path
     * @param dir
     *            the directory to search
     * @param names
     *            the list receiving the paths
     * @param extension
     *            the file extension to look for
     */
    private static void getFileNames(String repositoryPath, File dir,
            ArrayList<String> names, final String extension) {
            // This must stay the same as the top-level filter, or nested and top-level results
            // would follow different rules.
            File[] files = dir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    String tempFileName = filename.toLowerCase();
                    boolean hasExtension = tempFileName.endsWith(extension);
                    return hasExtension || new File(dir, filename).isDirectory();
                }
            });
        if (files == null) {
            return;
        }

        // Every absolute path below dir must start with repositoryPath exactly as given, with no
        // trailing separator. For example, "/mnt/sdcard/MyBooks/eBook" has length 25, so
        // substring(26) turns "/mnt/sdcard/MyBooks/eBook/novels/a.pdb" into "novels/a.pdb".
        int repositoryPathLength = repositoryPath.length();
            for (File file : files) {
                if (file.getName().toLowerCase().endsWith(extension)) {
                    String filePath = file.getAbsolutePath();
                filePath = filePath.substring(repositoryPathLength + 1);
                    names.add(filePath);
                } else if (file.isDirectory()) {
                    // Each level passes the original repositoryPath, so every result stays
                    // relative to the repository root however deep it is found.
                    getFileNames(repositoryPath, file, names, extension);
                }
            }
    }

    /**
     * Returns the sorted absolute paths of the sub directories
     * 
     * @param currentDirPath
     *            the directory path
     * @return the absolute paths of the sub directories
     */
    public static ArrayList<String> getSubDirectories(final String currentDirPath) {
        ArrayList<String> names = new ArrayList<String>();
        File currentDir = new File(currentDirPath);
        if (currentDir.exists()) {
            File[] files = currentDir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    // Avoids a doubled separator when currentDirPath already ends with one. Hidden
                    // directories whose names start with a dot are included.
                    File candidate = new File(
                            currentDirPath.endsWith(File.separator) ? new StringBuilder(
                                    currentDirPath).append(filename).toString()
                                    : new StringBuilder(currentDirPath).append(
                                            File.separator).append(filename)
                                            .toString());
                    return candidate.isDirectory();
                }
            });
            if (files != null) {
                for (File file : files) {
                    if (file != null) {
                        names.add(file.getAbsolutePath());
                    }
                }
                Collections.sort(names);
            }
        }
        // Unlike getFileNames, a missing directory is not created; the result is just empty.
        return names;
    }

    /**
     * Determines if the specified path string corresponds to an existing path.
     * 
     * @param path
     *            the path
     * @return true if the path exists, otherwise false
     */
    public static boolean exists(String path) {
        boolean result = false;
        // A null or empty path gives false without touching the file system.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            result = file.exists();
        }

        return result;
    }

    /**
     * Write the specified lines into a file
     * 
     * @param context
     *            the application context
     * @param fileName
     *            the file name
     * @param lines
     *            the contents
     * @return true if the file was written, otherwise false
     */
    public static boolean writeLines(Context context, String fileName,
            ArrayList<String> lines) {
        boolean result = false;
        // fileName is resolved against the repository directory. If that directory does not exist,
        // opening fails and false is returned.
        String path = getRepositoryFilePath(context, fileName);
        FileOutputStream fos = null;
        PrintStream printer = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }

            // The file is opened without append, so any existing content is replaced.
            fos = new FileOutputStream(file);
            // Lines are written with the platform default charset and line separator. readLines
            // decodes with the same default, so the two must change together. PrintStream never
            // throws on write errors and checkError() is not called, so true means the file was
            // opened, not that every line reached disk.
            printer = new PrintStream(fos);
            for (String line : lines) {
                printer.println(line);
            }
            result = true;
        } catch (FileNotFoundException ex) {
            Log.e("KAIM", ex.getMessage(), ex);
        } catch (IOException ex) {
            Log.e("KAIM", ex.getMessage(), ex);
        } finally {
            // Closing the PrintStream also closes fos; the second close has no further effect.
            if (printer != null) {
                printer.close();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Returns the contents of a file
     * 
     * @param context
     *            the application context
     * @param fileName
     *            the file name
     * @return the contents of a file
     */
    public static ArrayList<String> readLines(Context context, String fileName) {
        // Null means the file is missing or could not be read; an empty list means the file is
        // empty.
        ArrayList<String> lines = null;
        String path = getRepositoryFilePath(context, fileName);
        FileInputStream fis = null;
        BufferedReader buffReader = null;
        File file = new File(path);
        if (file.exists()) {
            try {
                // The list is created inside the try, so any read error yields null rather than a
                // partial list.
                lines = new ArrayList<String>();
                fis = new FileInputStream(file);
                buffReader = new BufferedReader(new InputStreamReader(fis));

                // readLine strips line terminators, so a trailing newline adds no empty last
                // entry.
                String line = buffReader.readLine();
                while (line != null) {
                    lines.add(line);
                    line = buffReader.readLine();
                }
            } catch (FileNotFoundException ex) {
                Log.e("KAIM", ex.getMessage(), ex);
                lines = null;
            } catch (IOException ex) {
                Log.e("KAIM", ex.getMessage(), ex);
                lines = null;
            } finally {
                if (buffReader != null) {
                    try {
                        buffReader.close();
                    } catch (IOException ex) {
                        Log.e("KAIM", ex.getMessage(), ex);
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                        Log.e("KAIM", ex.getMessage(), ex);
                    }
                }
            }
        }

        return lines;
    }
}
