// Stand-in for the platform's AWS Signature V4 library: the HTTP methods that can be signed.
package com.torneno.aws4auth.model;

public enum AWSSigV4Method {
  GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS
}
