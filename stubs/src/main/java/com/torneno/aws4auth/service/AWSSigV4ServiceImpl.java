// Stand-in for the platform's AWS Signature V4 library: signs through aws-java-sdk-core's AWS4Signer.
package com.torneno.aws4auth.service;

import com.torneno.aws4auth.exception.AWSSigV4Exception;
import com.torneno.aws4auth.model.AWSSigV4AuthConfig;
import com.torneno.aws4auth.model.AWSSigV4Request;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;

public class AWSSigV4ServiceImpl extends AWSSigV4Service {

  @Override
  public void sign(AWSSigV4Request request, AWSSigV4AuthConfig authConfig) {
    URI uri;
    try {
      uri = URI.create(request.getEndpointUrl());
    } catch (IllegalArgumentException e) {
      throw new AWSSigV4Exception(e.getMessage());
    }
    if (uri.getScheme() == null || uri.getHost() == null) {
      throw new AWSSigV4Exception("Endpoint must be an absolute URL: " + request.getEndpointUrl());
    }
    DefaultRequest<Void> awsRequest = new DefaultRequest<>(authConfig.getServiceName());
    awsRequest.setEndpoint(URI.create(uri.getScheme() + "://" + uri.getRawAuthority()));
    awsRequest.setResourcePath(uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());
    awsRequest.setHttpMethod(HttpMethodName.valueOf(request.getMethod().name()));
    awsRequest.setContent(request.getContent() == null ? new ByteArrayInputStream(new byte[0]) : request.getContent());
    for (Header header : request.getHeaders()) {
      awsRequest.addHeader(header.getName(), header.getValue());
    }
    Map<String, List<String>> parameters = new LinkedHashMap<>();
    for (NameValuePair pair : request.getParameters()) {
      parameters.computeIfAbsent(pair.getName(), k -> new ArrayList<>()).add(pair.getValue());
    }
    awsRequest.setParameters(parameters);

    AWS4Signer signer = new AWS4Signer();
    signer.setServiceName(authConfig.getServiceName());
    signer.setRegionName(authConfig.getRegion());
    signer.setOverrideDate(new Date(request.getTimeMillis()));
    AWSCredentials credentials = authConfig.getSecurityToken() == null || authConfig.getSecurityToken().isEmpty()
        ? new BasicAWSCredentials(authConfig.getAccessKey(), authConfig.getSecretKey())
        : new BasicSessionCredentials(authConfig.getAccessKey(), authConfig.getSecretKey(), authConfig.getSecurityToken());
    try {
      signer.sign(awsRequest, credentials);
    } catch (RuntimeException e) {
      throw new AWSSigV4Exception(e.getMessage());
    }

    List<Header> headers = request.getHeaders();
    for (Map.Entry<String, String> header : awsRequest.getHeaders().entrySet()) {
      headers.removeIf(h -> h.getName().equalsIgnoreCase(header.getKey()));
      headers.add(new BasicHeader(header.getKey(), header.getValue()));
    }
  }

  @Override
  public MessageDigest getMessageDigestInstance() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
