// Stand-in for the platform's UploadService: keeps in memory which user holds each upload.
package org.welvelix.upload;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.fileupload2.core.FileUploadException;

/**
 * The uploads in progress, each held by the user who sent it.
 */
public class UploadService {

  private final Map<String, String> holders = new ConcurrentHashMap<>();

  /**
   * The host's part: an upload arrives with the request of its user.
   */
  public void createUploadResource(String uploadId, HttpServletRequest request) {
    holders.put(uploadId, String.valueOf(request.getRemoteUser()));
  }

  public void removeUploadResource(String uploadId) {
    holders.remove(uploadId);
  }

  /**
   * Removes an upload as the user of the request.
   *
   * @throws FileUploadException when another user holds the upload
   */
  public void removeUploadResource(String uploadId, HttpServletRequest request) throws FileUploadException {
    String holder = holders.get(uploadId);
    if (holder != null && !Objects.equals(holder, String.valueOf(request.getRemoteUser()))) {
      throw new FileUploadException("Upload id " + uploadId + " is held by another user");
    }
    removeUploadResource(uploadId);
  }

}
