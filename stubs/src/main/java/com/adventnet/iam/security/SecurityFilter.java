/*
 * Stand-in for the maker's security filter, for its handling of uploads only: the files of a
 * multipart request are saved to temporary files and handed on as the request attribute
 * MULTIPART_FORM_REQUEST (a list of UploadedFileItem), and deleted after the request. The servlet
 * the request goes to needs a multipart-config in web.xml.
 */
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class SecurityFilter implements Filter {
    public static final String MULTIPART_FORM_REQUEST = "MULTIPART_FORM_REQUEST";

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        ArrayList<UploadedFileItem> files = new ArrayList<>();
        String type = request.getContentType();
        if ("POST".equals(request.getMethod()) && type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() != null) {
                    File file = File.createTempFile("upload", ".tmp");
                    try (InputStream in = part.getInputStream()) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    files.add(new UploadedFileItem(part.getName(), part.getSubmittedFileName(), file));
                }
            }
            request.setAttribute(MULTIPART_FORM_REQUEST, files);
        }
        try {
            chain.doFilter(req, resp);
        } finally {
            for (UploadedFileItem item : files) {
                item.getUploadedFile().delete();
            }
        }
    }
}
