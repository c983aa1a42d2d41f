/*
 * Serves the shared-file index as JSON, and each indexed file by numeric id, for requests under
 * /fileshare on the HTTP server, registering itself in the constructor. Callers edit the index
 * through addFile and clearFiles, and getVersion and getUrl supply what a client needs to fetch
 * it.
 */
package app.share;

import app.utils.AppUtils;
import app.utils.JsonUtils;

import http.HttpServer;
import http.RequestHandler;
import http.Response;

import android.content.Context;

import cn.synenia.jkf.fileshare.FileInfo;
import cn.synenia.jkf.fileshare.FileShareIndex;

import java.util.Properties;

public class FileShareHandler implements RequestHandler{

    private final FileShareIndex index = new FileShareIndex();
    private final HttpServer server;
    private static FileShareHandler instance;

    private FileShareHandler(HttpServer server){
        this.server = server;
        server.addHandler("/fileshare", this);
    }

    /**
     * Each call registers a new handler on the server and replaces the static instance.
     */
    public static FileShareHandler create(HttpServer server){
        instance = new FileShareHandler(server);
        return instance;
    }
    @Override
    public Response.ResponseBody serve(String uri, Properties header, Properties parms) {
        // An empty path, "/" or "/index" in any case returns the index.
        if(uri.length()==0 || uri.equalsIgnoreCase("/") || uri.equalsIgnoreCase("/index")){
            String s = JsonUtils.toJson(index);
            return new Response.ResponseBody("200 OK", "text/json", s);
        }

        int fileId = -1;
        try{
            // "/7" and "7" both give id 7; a non-numeric path keeps -1.
            fileId = uri.charAt(0)=='/'?Integer.parseInt(uri.substring(1)):Integer.parseInt(uri);
        }catch (Exception e){
            //非数字的路径按不存在的文件处理
        }

        FileInfo file = index.getFile(fileId);
        if(file != null){
            return new Response.ResponseBody(file.getMIME(), file.getFile(), header);
        }else{
            // No matching file yields null rather than a response body.
            return null;
        }
    }

    public FileShareHandler addFile(String path, String name){
        index.addFile(path, name);
        return this;
    }

    public FileShareHandler clearFiles(){
        index.clearFile();
        return this;
    }

    public int getVersion(){
        return index.getVersion();
    }

    public String getUrl(Context context){
        // The port comes from the server, which FileShareService opens on 8881 (or on a free port
        // when 8881 is taken).
        return "http://" + AppUtils.getLocalIpAddress(context) + ":" + server.getPort() +"/fileshare";
    }
}
