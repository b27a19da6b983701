<%@ page session="false" contentType="text/plain; charset=UTF-8" import="cn.melneria.captcha.client.CaptchaClient"
%><% CaptchaClient captchaClient = (CaptchaClient) application.getAttribute("captchaClient");
    int code = captchaClient.verify(request, response, request.getParameter("answer"));
%><%= code %> <%= CaptchaClient.RESULT[code] %>
