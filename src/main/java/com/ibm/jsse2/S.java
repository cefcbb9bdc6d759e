package com.ibm.jsse2;

// The type of CertificateVerify's placeholder field: it holds nothing
final class S {
}
