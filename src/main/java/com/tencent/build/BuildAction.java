/*
 * Renames the Java package of an Android project stored under project/<projectName> and writes
 * build settings, taken from system properties, into its app/build.gradle. main reads every input
 * with System.getProperty and then, in order, moves the package source directory, renames matching
 * directories under app/schemas, replaces package text in sources, layouts and three config files,
 * and finally replaces keyed lines in build.gradle. The static projectName is shared state: main
 * must extend it with the project folder before the other methods run, because each of them builds
 * its paths from it. Every rewrite reads a whole file as UTF-8 and writes it back with the
 * platform line separator.
 */
package com.tencent.build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * 复制  替换 相关修改
 */
public class BuildAction {

    /**
     * Root directory of the project. main appends "/" plus the trimmed projectName property once,
     * e.g. "project" becomes "project/demo", and every path in this class starts from the result.
     */
    public static String projectName = "project";   //存放代码的目录

    public static void main(String[] args) throws IOException, InterruptedException {
        // Each property comes from a -D option and is null when that option is not given.
        String oldPackageName = System.getProperty("oldPackageName");
        System.out.println("old package :" + oldPackageName);
        String packageName = System.getProperty("packageName");
        System.out.println("new package :" + packageName);
        String projectFolder = System.getProperty("projectName");
        System.out.println("projectName :" + projectFolder);
        // A missing projectName property makes trim() throw NullPointerException here, before
        // anything on disk is changed.
        projectName = projectName + "/" + projectFolder.trim();

        String MEIZU_APPKEY = System.getProperty("MEIZU_APPKEY");
        System.out.println("MEIZU_APPKEY :" + MEIZU_APPKEY);
        String MEIZU_APPID = System.getProperty("MEIZU_APPID");
        System.out.println("MEIZU_APPID :" + MEIZU_APPID);
        String XIAOMI_APPID = System.getProperty("XIAOMI_APPID");
        System.out.println("XIAOMI_APPID :" + XIAOMI_APPID);
        String XIAOMI_APPKEY = System.getProperty("XIAOMI_APPKEY");
        System.out.println("XIAOMI_APPKEY :" + XIAOMI_APPKEY);
        String OPPO_APPKEY = System.getProperty("OPPO_APPKEY");
        System.out.println("OPPO_APPKEY :" + OPPO_APPKEY);
        String OPPO_APPID = System.getProperty("OPPO_APPID");
        System.out.println("OPPO_APPID :" + OPPO_APPID);
        String OPPO_APPSECRET = System.getProperty("OPPO_APPSECRET");
        // The two secret values are printed masked; every other value is printed in full.
        System.out.println("OPPO_APPSECRET :" + (OPPO_APPSECRET == null ? null : "******"));
        String VIVO_APPKEY = System.getProperty("VIVO_APPKEY");
        System.out.println("VIVO_APPKEY :" + VIVO_APPKEY);
        String VIVO_APPID = System.getProperty("VIVO_APPID");
        System.out.println("VIVO_APPID :" + VIVO_APPID);

        String app_name = System.getProperty("app_name");
        System.out.println("app_name :" + app_name);
        String application_number = System.getProperty("application_number");
        System.out.println("application_number :" + application_number);
        String regist_code = System.getProperty("regist_code");
        System.out.println("regist_code :" + regist_code);
        String api_base_url = System.getProperty("api_base_url");
        System.out.println("api_base_url :" + api_base_url);
        String oss_base_url = System.getProperty("oss_base_url");
        System.out.println("oss_base_url :" + oss_base_url);
        String base_h5_url = System.getProperty("base_h5_url");
        System.out.println("base_h5_url :" + base_h5_url);
        String oss_h5_base_url = System.getProperty("oss_h5_base_url");
        System.out.println("oss_h5_base_url :" + oss_h5_base_url);

        String pns_secret_key = System.getProperty("pns_secret_key");
        System.out.println("pns_secret_key :" + (pns_secret_key == null ? null : "******"));


        // When the names are equal, main returns before any step runs, so the build.gradle
        // settings are not written either. A missing oldPackageName fails here with
        // NullPointerException.
        if (oldPackageName.equals(packageName)) {
            return;
        }
        Thread.sleep(1000);
        // Exceptions from the move are not caught, so a failed move stops the run before any
        // renaming or rewriting.
        changePackageName(oldPackageName, packageName);
        // Failures here are printed and ignored. For example, a missing app/schemas directory
        // makes listFiles return null, folderName then throws NullPointerException, and the run
        // continues.
        try {
            changeFolderName(oldPackageName, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An IOException from a rewrite ends the run. Other exceptions, such as a
        // NullPointerException from a missing source directory, are printed, and build.gradle is
        // still updated.
        try {
            changeFileContent(oldPackageName, packageName);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // All arguments are trimmed before the call. One missing property therefore throws
            // NullPointerException while the arguments are built, and none of the seventeen
            // settings is written.
            setBuildGradle(MEIZU_APPKEY.trim(), MEIZU_APPID.trim(), XIAOMI_APPID.trim(), XIAOMI_APPKEY.trim(), OPPO_APPKEY.trim(), OPPO_APPID.trim(), OPPO_APPSECRET.trim(), VIVO_APPKEY.trim(), VIVO_APPID.trim(), app_name.trim(), application_number.trim(), regist_code.trim(), api_base_url.trim(), oss_base_url.trim(), base_h5_url.trim(), oss_h5_base_url.trim(), pns_secret_key.trim());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void setBuildGradle(String MEIZU_APPKEY, String MEIZU_APPID, String XIAOMI_APPID, String XIAOMI_APPKEY, String OPPO_APPKEY, String OPPO_APPID, String OPPO_APPSECRET, String VIVO_APPKEY, String VIVO_APPID, String app_name, String application_number, String regist_code, String api_base_url, String oss_base_url, String base_h5_url, String oss_h5_base_url, String pns_secret_key) throws IOException {

        // Each of the seventeen readFile2 calls below reads and rewrites the whole file, so each
        // pass sees the lines replaced by the earlier ones. The VIVO_APPID and pns_secret_key
        // entries are written without a trailing comma.
        String filePath = projectName + "/app/build.gradle";
        File file = new File(filePath);
        readFile2(filePath, file, "MEIZU_APPKEY", "MEIZU_APPKEY  : \""+MEIZU_APPKEY+"\",");
        readFile2(filePath, file, "MEIZU_APPID", "MEIZU_APPID   : \""+MEIZU_APPID+"\",");
        readFile2(filePath, file, "XIAOMI_APPID", "XIAOMI_APPID  :  \""+XIAOMI_APPID+"\",");
        readFile2(filePath, file, "XIAOMI_APPKEY", "XIAOMI_APPKEY  :\""+XIAOMI_APPKEY+"\",");
        readFile2(filePath, file, "OPPO_APPKEY", "OPPO_APPKEY  : \""+ OPPO_APPKEY+"\",");
        readFile2(filePath, file, "OPPO_APPID", "OPPO_APPID  : \""+OPPO_APPID+"\",");
        readFile2(filePath, file, "OPPO_APPSECRET", "OPPO_APPSECRET  : \""+OPPO_APPSECRET+"\",");
        readFile2(filePath, file, "VIVO_APPKEY", "VIVO_APPKEY  : \""+VIVO_APPKEY+"\",");
        readFile2(filePath, file, "VIVO_APPID", "VIVO_APPID  : \""+VIVO_APPID+"\"");

        readFile2(filePath, file, "app_name", "app_name  : \""+app_name+"\",");
        readFile2(filePath, file, "application_number", "application_number  : \""+application_number+"\",");
        readFile2(filePath, file, "regist_code", "regist_code  : \""+regist_code+"\",");
        readFile2(filePath, file, "api_base_url", "api_base_url  : \""+api_base_url+"\",");
        readFile2(filePath, file, "oss_base_url", "oss_base_url  : \""+oss_base_url+"\",");

        readFile2(filePath, file, "base_h5_url", "base_h5_url  : \""+base_h5_url+"\",");
        readFile2(filePath, file, "oss_h5_base_url", "oss_h5_base_url  : \""+oss_h5_base_url+"\",");

        readFile2(filePath, file, "pns_secret_key", "pns_secret_key  : \""+pns_secret_key+"\"");


    }


    public static void changePackageName(String oldPackageName, String packageName) throws IOException {
        // Dots become path separators, e.g. "com.a.b" maps to
        // project/demo/app/src/main/java/com/a/b.
        String oldPath = projectName + "/app/src/main/java/" + oldPackageName.replace(".", File.separator);
        String newPath = projectName + "/app/src/main/java/" + packageName.replace(".", File.separator);
        System.out.println(oldPath + " ::: " + newPath);
        File oldFile = new File(oldPath.trim());
        File newFile = new File(newPath.trim());
        // mkdirs creates the parent directories of the target. It also creates an empty leaf,
        // which the move then replaces because of REPLACE_EXISTING. A target directory that
        // already has entries makes Files.move fail instead.
        if (!newFile.exists()) {
            newFile.mkdirs();
        }
        Files.move(Paths.get(oldPath.trim()), Paths.get(newPath.trim()), StandardCopyOption.REPLACE_EXISTING);
        // File.delete removes only an empty directory. The old parent, e.g. com/a for com/a/b, is
        // therefore removed only if the moved package was its only entry, and higher ancestors are
        // never touched. The result of delete is ignored.
        oldFile.getParentFile().delete();

    }


    public static void changeFolderName(String oldPackageName, String packageName) {
        // Directories under app/schemas whose names contain the old package name are renamed.
        // Their file contents are not changed.
        String filePath = projectName + "/app/schemas";
        File targetFile = new File(filePath.trim());
        File[] files = targetFile.listFiles();
        folderName(files, oldPackageName, packageName);
    }

    public static void changeFileContent(String oldPackageName, String packageName) throws InterruptedException, IOException {
        // Only these two trees and the three config files below are rewritten. A missing directory
        // makes listFiles return null, which fails in fileContent.
        String[] sourceDirs = {projectName + "/app/src/main/java", projectName + "/app/src/main/res/layout"};
        for (String filePath : sourceDirs) {
            File targetFile = new File(filePath.trim());
            File[] files = targetFile.listFiles();
            fileContent(files, oldPackageName.trim(), packageName.trim());
        }
        String[] configFiles = {projectName + "/app/build.gradle", projectName + "/app/src/main/AndroidManifest.xml", projectName + "/app/proguard-rules.pro"};
        for (String filePath : configFiles) {
            File targetFile = new File(filePath.trim());
            fileContent2(targetFile, oldPackageName.trim(), packageName.trim());
        }

    }


    /**
     * 修改文件夹名称
     *
     * @param fileArr    文件集合
     * @param oldPackage 文件夹原名称
     * @param newPackage 文件夹要修改为的名称
     */
    public static void folderName(File[] fileArr, String oldPackage, String newPackage) {
        // Regular files are skipped and only directories are renamed. A null array, from an
        // unreadable or missing directory, throws NullPointerException.
        for (File fileA : fileArr) {
            if (!fileA.isFile()) {
                File fileB = new File(fileA.getPath().trim());
                if (fileB.isDirectory()) {
                    // Children are renamed before their parent. This keeps the parent's old path
                    // valid while its contents are listed and renamed.
                    folderName(fileB.listFiles(), oldPackage, newPackage);
                    changeName(fileB, oldPackage, newPackage);
                }
            }
        }
    }


    /**
     * 修改文件名称
     *
     * @param file       更改的文件
     * @param oldPackage 修改的文件名称
     * @param packName   修改后要替换的名称
     */
    public static String changeName(File file, String oldPackage, String packName) {
        String nowName = file.getName(); //获取当前文件名称
        File nowPath = file.getParentFile();//获取当前文件夹路径
        // The name is changed by plain substring replacement, e.g. "com.a.b.db.AppDb" becomes
        // "com.x.y.db.AppDb" for old "com.a.b" and new "com.x.y". The result of renameTo is
        // ignored, and the returned path is always the one from before the rename, because a File
        // object keeps its path.
        if (nowName.trim().contains(oldPackage.trim())) {
            String newName = nowName.trim().replace(oldPackage.trim(), packName.trim());
            File newFile = new File(nowPath + "/" + newName.trim());
            file.renameTo(newFile);
        }
        return file.getAbsolutePath();
    }

    /**
     * 修改文件内容
     *
     * @param fileArr    文件集合
     * @param oldPackage 更改的内容
     * @param packName   修改后要替换的内容
     */
    public static void fileContent(File[] fileArr, String oldPackage, String packName) throws InterruptedException, IOException {
        for (File file : fileArr) {
            // A directory is searched recursively and then passed to fileContent2, which skips it.
            // As a result, only regular files have their contents rewritten.
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                fileContent(listFiles, oldPackage, packName);
            }
            fileContent2(file, oldPackage, packName);
        }
        Thread.sleep(10);
    }

    public static void fileContent2(File file, String oldPackage, String packName) throws IOException {
        if (!file.isDirectory()) {
            readFile(file.getAbsolutePath(), file.getName(), file, oldPackage, packName);
        }
    }

    /**
     * 读取文件内容
     *
     * @param absolutePath 文件的绝对路径
     * @param fileName     文件名称
     */
    public static void readFile(String absolutePath, String fileName, File outFile, String oldPackage, String packName) throws IOException {
        try {
            //读取文件将内容复制到指定文件中
            InputStreamReader inStr = new InputStreamReader(new FileInputStream(absolutePath), "utf-8");
            BufferedReader br = new BufferedReader(inStr);
            StringBuffer sb = new StringBuffer();
            String temp = null;
            while ((temp = br.readLine()) != null) {
                // Every occurrence on the line is replaced, not only package or import statements.
                // A longer name that starts with the old package changes too, e.g. "com.a.bc"
                // becomes "com.x.yc".
                if (temp.indexOf(oldPackage) != -1) {
                    temp = temp.replace(oldPackage, packName);
                }
                sb.append(temp);
                // Each line, including the last one, ends with the platform separator. Line
                // endings are made uniform, and a file without a final newline gets one.
                sb.append(System.getProperty("line.separator"));
            }
            br.close();
            if (!outFile.exists()) {
                outFile.mkdirs();
            }
            // PrintWriter truncates the file before writing. The whole new content is held in
            // memory, so reading is finished before the file is overwritten.
            PrintWriter pw = new PrintWriter(outFile, "utf-8");
            pw.write(sb.toString().toCharArray());
            pw.flush();
            pw.close();
        } catch (Exception e) {
            // The error is logged and rethrown unchanged. The method can still declare only
            // IOException, because the try body throws only IOException and unchecked exceptions.
            System.out.println("文件内容修改出现异常:" + e);
            throw e;
        }
    }


    /**
     * The file is read from filePath and written to outFile. setBuildGradle passes the same
     * build.gradle for both.
     */
    public static void readFile2(String filePath, File outFile, String key, String line) throws IOException {
        try {
            //读取文件将内容复制到指定文件中
            InputStreamReader inStr = new InputStreamReader(new FileInputStream(filePath), "utf-8");
            BufferedReader br = new BufferedReader(inStr);
            StringBuffer sb = new StringBuffer();
            String temp = null;
            while ((temp = br.readLine()) != null) {
                if (temp.indexOf(key) != -1) {
                    // Replaces the whole line, including its indentation, with the given line.
                    // Matching is by substring, so any line that mentions the key is replaced.
                    temp = line;
                }
                sb.append(temp);
                sb.append(System.getProperty("line.separator"));
            }
            br.close();
            if (!outFile.exists()) {
                outFile.mkdirs();
            }
            // The file is overwritten in place with every line kept except the replaced ones. Each
            // call reads the result of the previous call.
            PrintWriter pw = new PrintWriter(outFile, "utf-8");
            pw.write(sb.toString().toCharArray());
            pw.flush();
            pw.close();
        } catch (Exception e) {
            System.out.println("文件内容修改出现异常:" + e);
            throw e;
        }
    }
}
