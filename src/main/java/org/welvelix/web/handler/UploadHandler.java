/*
 * Handles upload requests. For a delete or abort action it removes each upload resource whose id
 * is given, and it reports a FileUploadException as 400 with the exception's message.
 */
package org.welvelix.web.handler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.upload.UploadService;

/**
 * Answers the upload requests of the portal: {@code delete} and {@code abort} remove each upload
 * named by an {@code uploadId} parameter, as the user of the request.
 */
public class UploadHandler {

  /**
   * @param uploadService the container's upload service; delete and abort look it up per request
   */
  public UploadHandler(UploadService uploadService) {
  }

  public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // Set before any check, so even ignored requests tell caches not to keep the response.
    response.setHeader("Cache-Control", "private, no-store");
    String action = request.getParameter("action");
    String[] uploadIds = request.getParameterValues("uploadId");
    // Any other action, or no uploadId parameter at all, returns with the default status and an
    // empty body.
    if (!"delete".equals(action) && !"abort".equals(action) || uploadIds == null) {
      return;
    }
    // The service is taken from the container on each call, not from the constructor argument.
    UploadService uploadService = ExoContainerContext.getService(UploadService.class);
    try {
      // Ids are removed in order. The first failure ends the loop, leaving the later ids in place.
      for (String uploadId : uploadIds) {
        uploadService.removeUploadResource(uploadId, request);
      }
    } catch (FileUploadException e) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      response.getWriter().write(e.getMessage());
    }
  }

}
