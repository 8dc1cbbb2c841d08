/*
 * Sends data to a fixed server over HTTP and turns each JSON reply into a Result with Gson. Image
 * upload goes through postImageMultipart, which writes a hand-built multipart/form-data body over
 * HttpURLConnection. The customer, product and order syncs go through postForm, which posts a
 * URL-encoded form with Apache HttpClient. Both transports return the reply body only on status
 * 200 and null on any other status or caught I/O error, and the public methods then return null
 * for a null or unparsable body. Uploading an existing file reads the user from UserSession, so a
 * session holding a user must exist first.
 */
package com.ld.order.data;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ld.order.data.model.Result;
import com.ld.order.data.model.User;
import com.ld.order.log.Logger;
import com.ld.order.util.CommonUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ApiClient {
    private static final Logger log = Logger.forClass(ApiClient.class);
    /**
     * One instance serves every parse in this client, and the target type is always Result.
     */
    private final Gson gson = new Gson();

    /**
     * Returns null when the file is null or missing, the status is not 200, the connection fails
     * or the reply is not valid Result JSON, so callers must null-check.
     */
    public Result uploadImage(File file) {
        String json = postImageMultipart(file);
        log.debug("json={}", json);
        Result result = null;
        if (json != null) {
            try {
                result = gson.fromJson(json, Result.class);
            } catch (JsonSyntaxException e) {
                log.warn("invalid json. err={}", e.toString());
            }
        }

        return result;
    }

    /**
     * Sends userId and json as form fields to the customer endpoint, with the same null contract
     * as uploadImage.
     */
    public Result syncCustomer(String userId, String json) {
        String resultJson = postForm("http://www.server.example/sync_customer", userId, json);
        log.error("customer result json={}", resultJson);
        Result result = null;
        if (resultJson != null) {
            try {
                result = gson.fromJson(resultJson, Result.class);
            } catch (JsonSyntaxException e) {
                log.warn("invalid json. err={}", e.toString());
            }
        }
        return result;
    }

    /**
     * Same flow as syncCustomer, against the product endpoint.
     */
    public Result syncProduct(String userId, String json) {
        String resultJson = postForm("http://www.server.example/sync_product", userId, json);
        log.error("product result json={}", resultJson);
        Result result = null;
        if (resultJson != null) {
            try {
                result = gson.fromJson(resultJson, Result.class);
            } catch (JsonSyntaxException e) {
                log.warn("invalid json. err={}", e.toString());
            }
        }
        return result;
    }

    /**
     * Same flow as syncCustomer, against the order endpoint.
     */
    public Result syncOrder(String userId, String json) {
        String resultJson = postForm("http://www.server.example/sync_order", userId, json);
        log.error("order result json={}", resultJson);
        Result result = null;
        if (resultJson != null) {
            try {
                result = gson.fromJson(resultJson, Result.class);
            } catch (JsonSyntaxException e) {
                log.warn("invalid json. err={}", e.toString());
            }
        }
        return result;
    }

    /**
     * The body holds one part named img whose filename is the user id, a hyphen and the file's MD5
     * from CommonUtils.md5File. With boundary B the stream reads: --B CRLF, the two part headers,
     * a blank line, the raw bytes, CRLF, then --B-- CRLF.
     */
    private String postImageMultipart(File file) {
        // The boundary must match the one in the Content-Type header below and every delimiter
        // written into the body.
        String BOUNDARY = UUID.randomUUID().toString(); //边界标识   随机生成
        String PREFIX = "--";
        String LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";   //内容类型
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http://www.server.example/imageUpload");
            conn = (HttpURLConnection) url.openConnection();
            // Values are milliseconds: 30 s to read, 6 s to connect.
            conn.setReadTimeout(30 * 1000);
            conn.setConnectTimeout(6 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);


            // With a null or missing file no body is written and the method falls through to
            // return null.
            if (file != null && file.exists()) {
                /** * 当文件存在，把文件包装并且上传 */
                User user = UserSession.getInstance().getUser();
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                StringBuffer sb = new StringBuffer();
                sb.append(PREFIX);
                sb.append(BOUNDARY);
                // The part headers that follow name the field and filename; the server reads the
                // file under the img key.
                sb.append(LINE_END);
        /**
         * 这里重点注意： name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件
         */

                sb.append("Content-Disposition: form-data; name=\"img\"; filename=\"" + (user.id + "-" + CommonUtils.md5File(file)) + "\"" + LINE_END);
                sb.append("Content-Type: application/octet-stream; charset=utf-8" + LINE_END);
                // This blank line ends the part headers, and the file bytes follow directly.
                sb.append(LINE_END);
                dos.write(sb.toString().getBytes());
                InputStream is = new FileInputStream(file);
                try {
                    // Copies in 8 KB chunks, so the whole file is never held in memory, and the
                    // finally closes the file even if a write throws.
                    byte[] bytes = new byte[1024 * 8];
                    int len = 0;
                    while ((len = is.read(bytes)) != -1) {
                        dos.write(bytes, 0, len);
                    }
                } finally {
                    is.close();
                }
                // CRLF ends the file part; the closing delimiter's trailing dashes mark it as the
                // last part.
                dos.write(LINE_END.getBytes());
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
                dos.write(end_data);
                // Closing the stream completes the body, and getResponseCode then waits for the
                // reply within the read timeout.
                dos.flush();
                dos.close();

                /** * 获取响应码 200=成功 * 当响应成功，获取响应的流 */
                int res = conn.getResponseCode();
                // Any status other than 200 falls through to the null return.
                if (res == 200) {
                    InputStream input = conn.getInputStream();
                    InputStreamReader ir = new InputStreamReader(input, "utf-8");
                    StringBuffer sb1 = new StringBuffer();
                    int ss;
                    // Decodes the reply as UTF-8, one char at a time, until end of stream.
                    while ((ss = ir.read()) != -1) {
                        sb1.append((char) ss);
                    }
                    ir.close();
                    return sb1.toString();
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return of the body.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }


    /**
     * Posts exactly two UTF-8 form fields, userId and json, and returns the body as a string on
     * status 200, else null. A new client is made per call and its connection manager is shut down
     * in finally, so nothing is kept between calls.
     */
    public String postForm(String url, String userId, String json) {
        log.error("json = {}", json);
        String resultJson = null;
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        try {
            List<BasicNameValuePair> kv = new ArrayList<BasicNameValuePair>();
            kv.add(new BasicNameValuePair("userId", userId));
            kv.add(new BasicNameValuePair("json", json));
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(kv, "UTF-8");
            post.setEntity(entity);
            HttpResponse resp = client.execute(post);

            // A 200 reply with no entity or no content stream still yields null.
            if (resp.getStatusLine().getStatusCode() == 200) {
                HttpEntity e = resp.getEntity();
                if (e != null) {
                    InputStream is = e.getContent();
                    if (is != null) {
                        StringWriter w = new StringWriter();
                        IOUtils.copy(is, w);
                        is.close();
                        resultJson = w.toString();
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        return resultJson;
    }
}
