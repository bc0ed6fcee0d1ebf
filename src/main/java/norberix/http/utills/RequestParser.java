/*
 * Turns one Netty FullHttpRequest into a flat map of parameter names to single string values. GET
 * reads the query string; POST either decodes multipart parts, turning each file upload into a
 * JSON description, or splits the body as key=value pairs with token substitution and filtering.
 * URL query parameters are merged last in every case, so they override body values with the same
 * name. destroyPostData releases the decoders and factory data once the caller is done.
 */
package norberix.http.utills;

import com.alibaba.fastjson.JSON;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpData;
import io.netty.handler.codec.http.multipart.HttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norberix.http.apps.handler.Safety;

public class RequestParser {
	private FullHttpRequest fullReq;
	private HttpPostRequestDecoder decoder = null;
	private HttpDataFactory factory = null;
	private QueryStringDecoder decoderget = null;
	private String parmholdstr;

	public RequestParser(FullHttpRequest req) {
		this.fullReq = req;
	}

	/**
	 * cleanAllHttpData deletes the data the factory created, including disk-backed uploads, so
	 * call this only after the upload tmpPath values have been consumed.
	 */
	public void destroyPostData() {
		if (this.decoder != null) {
			this.decoder.destroy();
			this.decoder = null;
		}
		if (factory != null) {
			factory.cleanAllHttpData();

			factory = null;
		}
		if (this.decoderget != null) {
			this.decoderget = null;
		}
		if (this.fullReq != null) {
			this.fullReq = null;
		}

	}

	public Map<String, String> parse() throws IOException {
		HttpMethod method = fullReq.method();
		Map<String, String> parmMap = new HashMap<>();
		if (HttpMethod.GET == method) {
			// 是GET请求
			decoderget = new QueryStringDecoder(fullReq.uri());
			decoderget.parameters().entrySet().forEach(entry -> {
				// entry.getValue()是一个List, 只取第一个元素
				parmMap.put(entry.getKey(), entry.getValue().get(0));
			});
		} else if (HttpMethod.POST == method) {
			// 是POST请求
			factory = new DefaultHttpDataFactory(-1L);
			// A request without Content-Type is treated as application/json, which sends it to the
			// key=value branch below.
			String itemContType = fullReq.headers().get("Content-Type");
			if (itemContType == null) {
				itemContType = "application/json";
			}
			String[] httpType = itemContType.split(";");
			if (httpType[0].equals("multipart/form-data")) {
				try {
					decoder = new HttpPostRequestDecoder(factory, fullReq);
				} catch (Exception e) {
					e.printStackTrace();
				}
				decoder.offer(fullReq);
				List<InterfaceHttpData> parmList = decoder.getBodyHttpDatas();
				for (InterfaceHttpData parm : parmList) {
					if (parm.getHttpDataType().toString().equals("FileUpload")) {
						FileUpload data = (FileUpload) parm;
						UploadFileett uploadFileett = new UploadFileett();
						uploadFileett.setTmpPath(data.getFile().getPath());
						uploadFileett.setFileSize(data.length());
						uploadFileett.setFileType(data.getContentType());
						// Suffix is the text after the last dot: "a.tar.gz" gives "gz", and
						// "README" splits into one piece, giving "".
						String[] fname = data.getFilename().split("\\.");
						String suffix = null;
						if (fname.length > 1) {
							suffix = fname[fname.length - 1];
						} else {
							suffix = "";
						}

						uploadFileett.setSuffix(suffix);
						String fileUploadstr = JSON.toJSONString(uploadFileett);
						System.out.println("====" + fileUploadstr);
						parmMap.put(data.getName(), fileUploadstr);
						//补充URL中的参数
						QueryStringDecoder urlp = new QueryStringDecoder(fullReq.uri());
						urlp.parameters().entrySet().forEach(entry -> {
							parmMap.put(entry.getKey(), entry.getValue().get(0));
						});

					} else {
						HttpData reshttpdata = (HttpData) parm;
						parmMap.put(parm.getName(), reshttpdata.getString());
					}
				}
				parmList.clear();

			} else {
				// 以下为非文件上传处理逻辑
				parmholdstr = fullReq.content().toString(CharsetUtil.UTF_8); // ByteBuf转String
				// The body is not URL-decoded; a piece without "=" is stored under "nokeydata",
				// and a later such piece overwrites an earlier one.
				String[] httpParams = parmholdstr.split("&");
				for (String httpparem : httpParams) {
					if (!httpparem.contains("=")) {
						parmMap.put("nokeydata", httpparem);
					} else {
						// Only keyvalue[1] is kept, so "a=b=c" yields "b"; "a=" splits to one
						// element and is dropped. The two replacements let an encoded "&" or "="
						// survive this split. Values equal to "undefined", and pairs whose key or
						// value contains any entry of Safety.urlSafData, are skipped.
						String[] keyvalue = httpparem.split("=");
						if (keyvalue.length > 1) {
							String value = keyvalue[1].replaceAll("#adn;#", "&");
							value = value.replaceAll("#eqes;#", "=");
							if (!value.equals("undefined")) {
								if (!containsAny(Safety.urlSafData, keyvalue[0])) {
									if (!containsAny(Safety.urlSafData, value)) {
										parmMap.put(keyvalue[0], value);
									}
								}
							}
						}
					}
				}
			}
		} else {
			System.out.println("不支持的传参方式");
		}
		// 此处补充URL携带的参数
		QueryStringDecoder urlp = new QueryStringDecoder(fullReq.uri());
		urlp.parameters().entrySet().forEach(entry -> {
			parmMap.put(entry.getKey(), entry.getValue().get(0));
		});

		return parmMap;
	}

	/**
	 * Substring match against each list entry; an empty list returns false.
	 */
	private boolean containsAny(List<String> list, String str) {
		boolean res = false;
		for (String item : list) {
			if (str.contains(item)) {
				res = true;
				break;
			}
		}
		return res;
	}

}
