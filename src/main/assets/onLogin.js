console.log("sign-in continues in the browser");
