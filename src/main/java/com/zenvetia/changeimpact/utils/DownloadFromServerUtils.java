/*
 * Fetches a remote WSDL or XSD over HTTP and saves it in the shared temp directory. It first
 * attaches bearer or basic credentials taken from UploadFile.backendCredentials, then rejects any
 * document whose root element is neither definitions nor schema. The accepted body is stored under
 * its MD5 hash, so identical content maps to one file. downloadRelative resolves a reference
 * against a parent URL, trying the parent's path as a directory first and then its containing
 * directory.
 */
package com.zenvetia.changeimpact.utils;

import com.zenvetia.changeimpact.utils.log.Log;
import com.zenvetia.changeimpact.wsdldiffweb.ajax.UploadFile;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jetty.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DownloadFromServerUtils {
	@SuppressWarnings("serial")
	public static class UnauthorizedException extends RuntimeException {

		public UnauthorizedException(String message, Throwable cause) {
			super(message, cause);
		}

		public UnauthorizedException(String message) {
			super(message);
		}
	}

	/**
	 * Returns an UploadedFile pairing the hash-named local copy with the requested URL; a status
	 * outside 200-299 or a root other than definitions or schema ends in a RuntimeException, and
	 * 401 in UnauthorizedException.
	 */
	public static UploadedFile download(String askedName) throws Exception {
		URL url=new URI(askedName).toURL();
		File tmpDir=FileUtils.getGlobalTempDirectory();
		File downloadPath=new File(tmpDir,RandomUtils.randomId());
		Log.info("Downloading "+askedName+" to "+downloadPath.getAbsolutePath());
		HttpURLConnection httpCon=(HttpURLConnection)url.openConnection();
		httpCon.setConnectTimeout(5000);
		httpCon.setReadTimeout(15000);
		httpCon.setInstanceFollowRedirects(true);
		UploadFile.BackendPullCredentials backendCredentials=UploadFile.backendCredentials.get();
		// A token wins over username and password; with neither, the request is sent without an
		// Authorization header.
		if(StringUtils.isNotNullOrEmpty(backendCredentials.token)) {
			Log.info("Using Bearer Auth for "+askedName);
			httpCon.addRequestProperty("Authorization","Bearer "+backendCredentials.token.trim());
		} else if (StringUtils.isNotNullOrEmpty(backendCredentials.username) && StringUtils.isNotNullOrEmpty(backendCredentials.password)) {
			// The Basic value is base64 of the trimmed "user:password" pair, e.g. user a and
			// password b encode "a:b".
			String up=backendCredentials.username.trim()+":"+backendCredentials.password.trim();
			String encodedUp=Base64.encodeBase64String(up.getBytes());
			Log.info("Using Basic Auth with username "+backendCredentials.username+" for "+askedName);
			httpCon.addRequestProperty("Authorization","Basic "+encodedUp);
		}

		int code=httpCon.getResponseCode();
		// 401 gets its own exception type so callers can catch it apart from other failures; the
		// message adds any WWW-Authenticate or Proxy-Authenticate challenge.
		if(code==401) {
			String authenticate=httpCon.getHeaderField("WWW-Authenticate");
			String proxyAuthenticate=httpCon.getHeaderField("Proxy-Authenticate");
			throw new UnauthorizedException(""+HttpStatus.getCode(code)+(authenticate!=null?" auth type="+authenticate:"")+(proxyAuthenticate!=null?" proxy auth type="+proxyAuthenticate:""));
		} else if (code>=400 && code<=499) {
			throw new RuntimeException(""+HttpStatus.getCode(code));
		} else if (code>=500 && code<=599) {
			throw new RuntimeException(""+HttpStatus.getCode(code));
		} else if (code>=200 && code<=299) {
			InputStream is=httpCon.getInputStream();
			String s=FileUtils.loadInputStreamIntoString(is);
			if(s!=null) {
				Document xml=XMLUtils.parseXML(s,null);
				Node topElement=XMLUtils.getFirstElementChild(xml);
				String localName=topElement.getLocalName();
				if(!StringUtils.isEqual("definitions",localName) && !StringUtils.isEqual("schema",localName)) {
					throw new RuntimeException("Not WSDL or XSD");
				} else {
					String contentHash=HashUtils.md5(s);
					File hashedFile=new File(tmpDir,contentHash);
					// An existing hash-named file with the same byte length is reused rather than
					// rewritten, so repeated downloads of the same content share one file.
					if(hashedFile.exists() && hashedFile.length()==s.getBytes().length) {
						Log.info("Hashed-name file already exists for "+askedName+" at "+hashedFile.getAbsolutePath());

					} else {
						try(FileWriter fw=new FileWriter(hashedFile)) {
							fw.write(s);
						}
						Log.info("Saved hashed-name file for "+askedName+" at "+hashedFile.getAbsolutePath());

					}
					return new UploadedFile(hashedFile,askedName);
				}
			}

		}
		throw new RuntimeException(""+code);
	}

	public static UploadedFile downloadRelative(String parentUrl, String askedName) throws Exception{
		if (askedName.startsWith("http://")||askedName.startsWith("https://")) {
			return download(askedName);
		} else {
			URI uri=new URI(parentUrl);
			// Rebuilds the parent from scheme, host, optional port and path, dropping query and
			// fragment; a port of -1 means none was given and is omitted.
			String rebuildParent=uri.getScheme()+"://"+uri.getHost()+(uri.getPort()>0?":"+uri.getPort():"")+uri.getPath();
			String urlUnderParent=rebuildParent+"/"+askedName;
			try {
				return download(urlUnderParent);
			} catch (Exception ex) {
				Log.warning("Failed to download "+urlUnderParent+":"+ex.getMessage());
				int n=rebuildParent.lastIndexOf('/');
				String urlBesideParent=rebuildParent.substring(0,n)+"/"+askedName;
				return download(urlBesideParent);
			}

		}
	}
}
