package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.fw.luvline.commonUtils.AppLog;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

/**
 * The app's upload request (not part of Volley): a multipart/form-data POST with each name/value
 * pair as a text part and the file as a part named "file" that carries the file's name. The
 * reply body is delivered as a String.
 */
public class MultipartRequest extends Request<String> {

    private static final String FILE_PART_NAME = "file";
    private static final String CRLF = "\r\n";

    private final Response.Listener<String> mListener;
    private final File mFile;
    private final List<NameValuePair> mParams;
    private final String mBoundary;

    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener,
                            File file, List<NameValuePair> params) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        mFile = file;
        mParams = params;
        mBoundary = "----LuvLineBoundary" + UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    /**
     * Built when the request is sent, on Volley's network thread, so the file is read there. A
     * file that cannot be read is logged and the body goes without it; the server then answers
     * with its error.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            if (mParams != null) {
                for (NameValuePair pair : mParams) {
                    write(body, "--" + mBoundary + CRLF);
                    write(body, "Content-Disposition: form-data; name=\"" + pair.getName() + "\"" + CRLF);
                    write(body, "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF);
                    write(body, (pair.getValue() == null ? "" : pair.getValue()) + CRLF);
                }
            }
            write(body, "--" + mBoundary + CRLF);
            write(body, "Content-Disposition: form-data; name=\"" + FILE_PART_NAME + "\"; filename=\""
                    + mFile.getName() + "\"" + CRLF);
            write(body, "Content-Type: application/octet-stream" + CRLF + CRLF);
            copyFile(body);
            write(body, CRLF);
            write(body, "--" + mBoundary + "--" + CRLF);
        } catch (IOException e) {
            AppLog.e("MultipartRequest : cannot read " + mFile + " , " + e.getMessage());
        }
        return body.toByteArray();
    }

    private void copyFile(ByteArrayOutputStream body) throws IOException {
        InputStream in = new FileInputStream(mFile);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }

    private static void write(ByteArrayOutputStream out, String s) throws IOException {
        out.write(s.getBytes("UTF-8"));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}
