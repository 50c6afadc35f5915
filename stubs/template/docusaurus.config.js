module.exports = { title: "{{name}}" };
