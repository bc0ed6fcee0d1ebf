/*
 * Supplies the server's error and status texts: fixed strings, most of them JSON objects with a
 * single serverinfo key, plus builders that wrap an exception's fields or a caller's message into
 * JSON. SQL and general exceptions go through fastjson serialization of SqlExen and
 * FormalException, while noFunction and customE build their JSON by string concatenation.
 */
package norberix.http.utills;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;

import norberix.http.utills.exception.FormalException;
import norberix.http.utills.exception.SqlExen;

public class ServerResponseInfo {
	public final static String PNOT = "{\"serverinfo\":\"参数错误\"}";
	public static final String SQFORMATERR = "{\"serverinfo\":\"排序格式错误\"}";
	public static final String FORMAT1 = "formaterr";
	public static final String RES_NULL = "{\"serverinfo\":\"无返回值\"}";
	public static final String ModelNAMEISNUll = "{\"serverinfo\":\"模型不能为空\"}";
	public static final String NOTAUTO = "{\"serverinfo\":\"无此权限\"}";
	public static final String NOTTABAL = "{\"serverinfo\":\"没有对应的数据库表\"}";
	public static final String ACTYPENULL = "{\"serverinfo\":\"actype不能为空\"}";
	public static final String CDTIONN = "{\"serverinfo\":\"condition为空或格式错误，正确格式为:{lgc:1,ky:'id',oprt:'neg',vl:15}\"}";
	/**
	 * This constant, NOSAFTY and FORMAT1 are plain text, not JSON.
	 */
	public static final String RESS_404 = "请求的静态资源不存在";
	public static final String NOSAFTY = "URL非法";
	
	public static final String UPSESS = "{\"res\":1}";

	// 封装的返回类
	public final class ResInfo {
		private int code;
		private String msg;

		/**
		 * ResInfo is a non-static inner class, so this constructor is only reachable through an
		 * enclosing instance, as in outer.new ResInfo(0, "ok").
		 */
		public ResInfo(int code, String msg) {
			this.code = code;
			this.msg = msg;
		}

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}
	}

	/**
	 * Copies SQL state, vendor error code, message and localized message into SqlExen and
	 * serializes it with fastjson.
	 */
	public static String SQLExceptionInfo(SQLException e) {
		SqlExen sqlExen = new SqlExen();
		sqlExen.setState(e.getSQLState());
		sqlExen.setMsg(e.getMessage());
		sqlExen.setErrcode(e.getErrorCode());
		sqlExen.setLmsg(e.getLocalizedMessage());
		return JSON.toJSONString(sqlExen);
	}

	public static String formalException(Exception e) {
		FormalException formalException = new FormalException();
		formalException.setCls(e.getClass().getName());
		formalException.setMsg(e.getMessage());
		formalException.setLocalMSG(e.getLocalizedMessage());
		return JSON.toJSONString(formalException);
	}

	/**
	 * 不存在的方法提示
	 * @param funcName
	 * @return
	 */
	public static String noFunction(String funcName) {
		// The name is concatenated without JSON escaping, so a double quote or backslash in it
		// produces text that no longer parses as JSON; customE below has the same precondition on
		// msg.
		return "{\"serverinfo\":\"不存在的方法名" + funcName + "\"}";
	}

	/**
	 * 自定义异常
	 * @param msg
	 * @return
	 */
	public static String customE(String msg) {
		return "{\"serverinfo\":\"" + msg + "\"}";
	}

}
