/*
 * Runs the user management module from the command line in one of two modes. The model mode builds
 * the user model with UserModelCreator. The serve mode turns each line of standard input into a
 * processor call and prints one JSON line back. Both modes first read the settings and call
 * UmHost.start, which registers every processor chain. While serving, the gid and the last objId
 * seen for each bean class carry over from one request to the next.
 */
package com.aj.frame.um.example;

import com.aj.frame.api.util.ProcessorCaller;
import com.aj.frame.beans.AJInData;
import com.aj.frame.beans.AJOutData;
import com.aj.frame.db.jdbc.util.ModelCreating;
import com.aj.frame.encoder.impl.JacksonEncoder;
import com.aj.frame.um.Ids;
import com.aj.frame.um.util.UserModelCreator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;

/**
 * 示例的命令：
 * model 配置文件  —— 建立用户模型（建表、注册本应用、创建默认的用户类型、用户组和用户，在终端输入用户的密码）
 * serve 配置文件  —— 从标准输入每行读取一个请求，调用后输出一行结果
 */
public class Main {
	/**
	 * One encoder is shared by every decode and encode below, including the map-to-bean round
	 * trips.
	 */
	private static final JacksonEncoder json = new JacksonEncoder();

	public static void main(String[] args) throws Exception {
		// Exactly two arguments are required, and the first must be model or serve; anything else
		// prints the usage text and exits with status 2.
		if (args.length != 2 || !(args[0].equals("model") || args[0].equals("serve"))) {
			System.err.println("用法：model|serve example/settings.json");
			System.exit(2);
		}
		UmHost.Settings settings = UmHost.readSettings(args[1]);
		SessionFactory sf = UmHost.start(settings);
		try {
			// The model branch exits with 0 when createUM reports success and with 1 otherwise, so
			// serve is reached only for the serve command.
			if (args[0].equals("model"))
				System.exit(createModel(sf, settings) ? 0 : 1);
			serve(new BufferedReader(new InputStreamReader(System.in, "UTF-8")));
		} finally {
			sf.close();
		}
	}

	static boolean createModel(SessionFactory sf, UmHost.Settings settings) {
		UserModelCreator creator = new UserModelCreator(UserModelCreator.DbType.valueOf(settings.dbType));
		creator.setSessionFactory(sf);
		creator.setThisApplication(settings.application);
		creator.setAppRegProcId(Ids.Um.DefaultProcessorIds.ASM_应用注册.name());
		creator.setAccRegProcId(Ids.Um.DefaultProcessorIds.ASM_帐户注册.name());
		creator.setDefaultUserTypes(settings.userTypes);
		creator.setDefaultUserGroups(settings.userGroups);
		creator.setDefaultUsers(settings.users);
		// A failed step prints its message as it happens, and the completion message is printed
		// whether or not the model was created.
		creator.setDefaultModelCreating(new ModelCreating() {
			@Override
			public void onExecute(boolean succeeded, String message, long progress) {
				if (!succeeded)
					System.out.println(message);
			}

			@Override
			public void onCompleted(boolean succeeded, String message) {
				System.out.println(message);
			}
		});
		return creator.createUM();
	}

	/**
	 * 请求：{"processorId":…,"gid":…,"ci":客户端地址,"beans":[{"class":类名,"bean":{…}}]}，
	 * 未给gid时沿用上一个结果的gid；文字“${类名.objId}”换成上一个返回的该类对象的objId。
	 * 结果：{"code":…,"message":…,"gid":…,"beans":[{"class":类名,"bean":{…}}]}
	 */
	@SuppressWarnings("unchecked")
	static void serve(BufferedReader in) throws Exception {
		ProcessorCaller caller = new ProcessorCaller();
		String gid = null;
		// Maps a bean's simple class name to the objId of the last such bean returned, e.g. User
		// to 42 after a response that contained a User with objId 42.
		Map<String, Object> lastIds = new HashMap<>();
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().isEmpty())
				continue;
			try {
				// Substitution is textual and runs before JSON parsing, so "${User.objId}" written
				// inside quotes becomes the string "42", while written bare it becomes the number
				// 42.
				for (Map.Entry<String, Object> en : lastIds.entrySet())
					line = line.replace("${" + en.getKey() + ".objId}", String.valueOf(en.getValue()));
				Map<String, Object> request = json.decode(line, Map.class);
				AJInData indata = new AJInData((String) request.get("processorId"));
				// A request without a gid key reuses the previous gid; a gid key present with null
				// sends a null gid.
				indata.getSessionData().setGid(request.containsKey("gid") ? (String) request.get("gid") : gid);
				indata.getSessionData().setCi((String) request.get("ci"));
				for (Map<String, Object> bean : (List<Map<String, Object>>) request.getOrDefault("beans", List.of()))
					indata.putData(json.decode(json.encode(bean.get("bean")), Class.forName((String) bean.get("class"))));
				AJOutData outdata = caller.callWait(indata);
				gid = outdata.getSessionData().getGid();
				Map<String, Object> answer = new LinkedHashMap<>();
				answer.put("code", outdata.getCode());
				answer.put("message", outdata.getMessage());
				answer.put("gid", gid);
				List<Object> beans = new ArrayList<>();
				for (Object bean : outdata.getDatas()) {
					Map<String, Object> props = json.decode(json.encode(bean), Map.class);
					Map<String, Object> b = new LinkedHashMap<>();
					b.put("class", bean.getClass().getName());
					b.put("bean", props);
					beans.add(b);
					// Later beans of the same class overwrite earlier ones, so only the last objId
					// per simple name is kept.
					if (props.get("objId") != null)
						lastIds.put(bean.getClass().getSimpleName(), props.get("objId"));
				}
				answer.put("beans", beans);
				System.out.println(json.encode(answer));
			} catch (Exception e) {
				// A failure prints code -1 with the exception text and leaves gid and the objId
				// map unchanged, so the next line still sees the earlier state.
				System.out.println(json.encode(Map.of("code", -1, "message", "无法处理的请求：" + e)));
			}
		}
	}
}
