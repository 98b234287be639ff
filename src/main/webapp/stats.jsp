<%@ page contentType="text/plain" session="false" %>
<jsp:useBean id="downloadbean" scope="application" class="javazoom.download.DownloadBean"/>
<% String name = request.getParameter("name"); %>
file: <%= name %>
total downloads: <%= downloadbean.getTotalDownload(name) %>
incomplete downloads: <%= downloadbean.getTotalIncompleteDownload(name) %>
max downloads: <%= downloadbean.getMaxDownload(name) %>
last file downloaded: <%= downloadbean.getFilename() %>
