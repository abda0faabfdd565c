// OMID validation verification script: injected into an ad's page when viewability logging is on.
// It checks that the ad page it runs in can be measured (a document with a body that shows
// something, inside a window with a size) and logs the result, so a run shows that it ran.
(function () {
  var body = document.body;
  var result = {
    page: document.readyState,
    body: !!body,
    content: !!(body && body.textContent.trim()),
    window: window.innerWidth + 'x' + window.innerHeight,
    omidSession: typeof window.OmidSessionClient !== 'undefined'
  };
  result.valid = result.body && result.content && window.innerWidth > 0 && window.innerHeight > 0;
  console.log('omid-validation-verification-script-v1 ran: ' + JSON.stringify(result));
})();
