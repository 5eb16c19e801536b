/*
 * Tests UploadHandler's delete and abort actions against a mocked UploadService and mocked servlet
 * request and response. Each test sets the action parameter, runs execute, then checks which
 * removal overload was called and what status, header and body the response got. setUp runs before
 * each test and sets a default upload id of "id1", which a test may override. A refused removal
 * must come back as a 400 whose body is the exception message.
 */
package org.welvelix.web.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.upload.UploadService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

public class UploadHandlerTest {

  /**
   * Closed in tearDown, because Mockito refuses to open a second static mock of the same class on
   * a thread while one is still registered.
   */
  private MockedStatic<ExoContainerContext> containerContext;

  private UploadService uploadService;

  private HttpServletRequest request;

  private HttpServletResponse response;

  /**
   * Collects whatever the handler prints to the response writer, so a test can compare it as one
   * string.
   */
  private StringWriter body;



  @BeforeEach
  public void setUp() throws Exception {
    uploadService = mock(UploadService.class);
    // While this static mock is open, any call to
    // ExoContainerContext.getService(UploadService.class) returns the mocked service.
    containerContext = mockStatic(ExoContainerContext.class);
    containerContext.when(() -> ExoContainerContext.getService(UploadService.class))
                    .thenReturn(uploadService);

    request = mock(HttpServletRequest.class);
    response = mock(HttpServletResponse.class);
    body = new StringWriter();
    when(response.getWriter()).thenReturn(new PrintWriter(body));
    // hand the handler the id of an upload
    when(request.getParameterValues("uploadId")).thenReturn(new String[] { "id1" });
  }

  @AfterEach
  public void tearDown() {
    // Deregisters the static stub so the next test's setUp can open a fresh one.
    containerContext.close();
  }

  @Test
  public void deleteRemovesTheUploadAsTheRequestUser() throws Exception {
    when(request.getParameter("action")).thenReturn("delete");

    new UploadHandler(null).execute(request, response);

    // the removal goes through to the service bound to this very request
    verify(uploadService).removeUploadResource("id1", request);
    // never by the bare id
    verify(uploadService, never()).removeUploadResource(anyString());
    // a successful removal is not a fault ...
    verify(response, never()).setStatus(HttpServletResponse.SC_BAD_REQUEST);
    // ... and is not cached either
    verify(response).setHeader("Cache-Control", "private, no-store");
  }

  @Test
  public void abortRemovesTheUploadAsTheRequestUser() throws Exception {
    when(request.getParameter("action")).thenReturn("abort");

    new UploadHandler(null).execute(request, response);

    verify(uploadService).removeUploadResource("id1", request);
    // Abort keeps the same rule as delete: only the overload that also takes the request is
    // allowed.
    verify(uploadService, never()).removeUploadResource(anyString());
  }

  @Test
  public void aDeleteWithoutAnIdRemovesNothing() throws Exception {
    when(request.getParameter("action")).thenReturn("delete");
    // Null, not an empty array, is what the Servlet API returns from getParameterValues when the
    // parameter is absent.
    when(request.getParameterValues("uploadId")).thenReturn(null);

    new UploadHandler(null).execute(request, response);

    // Two any() matchers catch a call to the two-argument overload with any id and request.
    verify(uploadService, never()).removeUploadResource(any(), any());
    verify(response, never()).setStatus(HttpServletResponse.SC_BAD_REQUEST);
  }

  @Test
  public void aRefusedRemovalAnswers400WithTheReason() throws Exception {
    when(request.getParameter("action")).thenReturn("delete");
    // the service refuses the removal
    doThrow(new FileUploadException("Upload id id1 is held by another user"))
                                                                             .when(uploadService)
                                                                             .removeUploadResource("id1",
                                                                                                   request);

    new UploadHandler(null).execute(request, response);

    // the fault is reported, never swallowed
    verify(response).setStatus(HttpServletResponse.SC_BAD_REQUEST);
    verify(response).setHeader("Cache-Control", "private, no-store");
    // Flushing first ensures everything the PrintWriter was given has reached the StringWriter.
    body.flush();
    // The body must be exactly the exception message, with nothing added around it.
    assertEquals("Upload id id1 is held by another user", body.toString());
  }

}
